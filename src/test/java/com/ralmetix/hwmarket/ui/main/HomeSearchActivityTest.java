/*
 * Exercises HomeSearchActivity: searching by keyboard key or icon, paging through pull-to-refresh
 * results, opening a product, and the search history kept in the database and shown while the box
 * is empty. It also covers clearing the history and the toasts for an empty keyword or an
 * unreachable server. Before each test the database helper's singleton is emptied. show then binds
 * the fields to a newly opened screen, which search and historyTexts use.
 */
package com.ralmetix.hwmarket.ui.main;

import static com.ralmetix.hwmarket.ui.shopping.CategoryTest.ids;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralmetix.hwmarket.AppTestBase;
import com.ralmetix.hwmarket.R;
import com.ralmetix.hwmarket.assembly.database.DbHelper;
import com.ralmetix.hwmarket.ui.MainActivity;
import com.ralmetix.hwmarket.ui.StartTest;
import com.ralmetix.hwmarket.ui.shopping.ProductionDetailActivity;

import org.junit.Before;
import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class HomeSearchActivityTest extends AppTestBase {

    /**
     * These four fields are bound by show to the screen under test; every helper reads them, so
     * show must run first.
     */
    private HomeSearchActivity screen;
    private ListView history;
    private PullToRefreshListView results;
    private EditText box;

    @Before
    public void freshHistoryDatabase() throws Exception {
        // the database helper is a singleton that would outlive this test's app
        Field instance = DbHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Null is accepted as the receiver because the field is static; emptying it keeps one
        // test's helper out of the next.
        instance.set(null, null);
    }

    private void show(HomeSearchActivity activity) {
        screen = activity;
        history = screen.findViewById(R.id.pHomeSearch_lvHistory);
        results = screen.findViewById(R.id.pHomeSearch_lvResult);
        box = screen.findViewById(R.id.widget_search_header_etSearch);
        // An adapter on the history list means the screen has loaded its history before a test
        // reads it.
        waitFor(() -> history.getAdapter() != null);
    }

    /** Types the keyword and presses the keyboard's search key. */
    private void search(String keyword) {
        box.setText(keyword);
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** The rows the history list shows (clearing it takes its adapter away). */
    private List<String> historyTexts() {
        List<String> texts = new ArrayList<>();
        // The adapter is checked on every pass, so a missing adapter yields an empty list rather
        // than a NullPointerException.
        for (int i = 0; history.getAdapter() != null && i < history.getAdapter().getCount(); i++) {
            // Each row is built by the adapter with no recycled view, and its text is read from
            // the row's text view.
            texts.add(text(history.getAdapter().getView(i, null, history), R.id.listitem_searchHistory_txtItem));
        }
        return texts;
    }

    @Test
    public void searchesPagesOpensAProductAndATappedKeywordSearchesAgain() {
        MainActivity main = StartTest.start();
        click(main, R.id.fHome_flSearch);
        show(open(HomeSearchActivity.class, opened(main, HomeSearchActivity.class)));
        assertEquals(asList(), historyTexts());
        assertTrue(history.isShown());
        assertFalse(results.getRefreshableView().getEmptyView().isShown());

        search("hw");
        // The first page holds 10 results, and with more left the list allows pulling from the
        // end.
        waitFor(() -> ids(results).size() == 10);
        assertFalse(history.isShown());
        assertEquals(Mode.PULL_FROM_END, results.getMode());
        pull(results, false);
        waitFor(() -> ids(results).size() == 12);
        // Pulling loads the remaining 2; with all 12 shown, the list turns pulling off.
        assertEquals(Mode.DISABLED, results.getMode());

        search("hw");
        search("牛奶"); // before the answer to "hw": only the newer search is listed
        waitForAnswers();
        // Only goods 7 is listed, so the late answer to hw neither replaced nor extended the list.
        assertEquals(asList(7), ids(results));
        // Position 1 because the ListView's header takes position 0.
        results.getRefreshableView().performItemClick(null, 1, 0);
        assertEquals(7, opened(screen, ProductionDetailActivity.class).getIntExtra("id", 0));

        box.setText("hw"); // again, by the search icon: the history keeps it once
        click(screen, R.id.widget_search_header_imgSearch);
        waitFor(() -> ids(results).size() == 10);

        box.setText("");
        waitFor(() -> history.isShown() && historyTexts().size() == 3);
        // The newest keyword comes first, and hw appears once despite three searches; the last row
        // clears the history.
        assertEquals(asList("牛奶", "hw", str(R.string.homeSearch_clearHistory)), historyTexts());
        // Tapping row 1, hw, puts it back in the box and searches again.
        history.performItemClick(null, 1, 0);
        waitFor(() -> ids(results).size() == 10);
        assertEquals("hw", box.getText().toString());
    }

    @Test
    public void anEmptyKeywordIsRefusedAndNothingFoundShowsTheEmptyView() {
        show(open(HomeSearchActivity.class));
        click(screen, R.id.widget_search_header_imgSearch);
        waitForToast(str(R.string.homeSearch_inputKeyword));
        // The empty keyword is refused with a toast and the history stays on screen.
        assertTrue(history.isShown());

        search("no such thing");
        waitFor(() -> results.getRefreshableView().getEmptyView().isShown());
        assertEquals(0, ids(results).size());
    }

    @Test
    public void clearingTheHistoryEmptiesItForGood() {
        show(open(HomeSearchActivity.class));
        search("hw");
        box.setText("");
        waitFor(() -> historyTexts().equals(asList("hw", str(R.string.homeSearch_clearHistory))));
        // Here row 1 is the clear row, since only hw comes before it.
        history.performItemClick(null, 1, 0);
        assertEquals(asList(), historyTexts());

        show(open(HomeSearchActivity.class));
        // A newly opened screen still shows nothing, so clearing reached the stored history and
        // not only the list.
        assertEquals(asList(), historyTexts());
    }

    @Test
    public void aSearchThatCannotReachTheServerSaysSo() {
        show(open(HomeSearchActivity.class));
        // With the test server stopped, the search fails, and the empty view shows in place of
        // results.
        server.stop();
        search("hw");
        waitForToast(str(R.string.System_Err_NetNotAvaliable));
        assertTrue(results.getRefreshableView().getEmptyView().isShown());
    }
}
