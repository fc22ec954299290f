// Stand-in for xUtils 2 (com.lidroid.xutils), written from the app's callers.
package com.lidroid.xutils;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;

import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnCompoundButtonCheckedChange;
import com.lidroid.xutils.view.annotation.event.OnItemClick;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Sets the @ContentView layout, fills the @ViewInject fields and binds the event-annotated methods
 * declared in the handler's own class. An id without a view is skipped.
 */
public final class ViewUtils {
    private static final String TAG = "ViewUtils";

    private ViewUtils() {
    }

    /** Looks views up in the activity after setting its @ContentView layout. */
    public static void inject(final Activity activity) {
        ContentView contentView = activity.getClass().getAnnotation(ContentView.class);
        if (contentView != null) {
            activity.setContentView(contentView.value());
        }
        injectObject(activity, new ViewFinder() {
            @Override
            public View findViewById(int id) {
                return activity.findViewById(id);
            }
        });
    }

    /** Looks views up under root (fragments and dialogs, before the dialog's setContentView). */
    public static void inject(Object handler, final View root) {
        injectObject(handler, new ViewFinder() {
            @Override
            public View findViewById(int id) {
                return root.findViewById(id);
            }
        });
    }

    private interface ViewFinder {
        View findViewById(int id);
    }

    private static void injectObject(final Object handler, ViewFinder finder) {
        Class<?> cls = handler.getClass();

        for (Field field : cls.getDeclaredFields()) {
            ViewInject viewInject = field.getAnnotation(ViewInject.class);
            if (viewInject == null) {
                continue;
            }
            // Only the view id is used for the lookup here. xUtils 2's ViewInject also has a
            // parentId that limits the search to one parent view, which this stub does not have.
            View view = finder.findViewById(viewInject.value());
            if (view == null) {
                continue;
            }
            try {
                field.setAccessible(true);
                field.set(handler, view);
            } catch (Exception e) {
                Log.e(TAG, "cannot inject " + cls.getName() + "." + field.getName(), e);
            }
        }

        for (final Method method : cls.getDeclaredMethods()) {
            OnClick onClick = method.getAnnotation(OnClick.class);
            OnItemClick onItemClick = method.getAnnotation(OnItemClick.class);
            OnCompoundButtonCheckedChange onChecked = method.getAnnotation(OnCompoundButtonCheckedChange.class);
            if (onClick == null && onItemClick == null && onChecked == null) {
                continue;
            }
            method.setAccessible(true);

            if (onClick != null) {
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        invoke(handler, method, v);
                    }
                };
                bind(finder, onClick.value(), "setOnClickListener", View.OnClickListener.class, listener);
            }
            if (onItemClick != null) {
                AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        invoke(handler, method, parent, view, position, id);
                    }
                };
                // Pull-to-refresh views are not AdapterViews but have the same setter.
                bind(finder, onItemClick.value(), "setOnItemClickListener",
                        AdapterView.OnItemClickListener.class, listener);
            }
            if (onChecked != null) {
                CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        invoke(handler, method, buttonView, isChecked);
                    }
                };
                bind(finder, onChecked.value(), "setOnCheckedChangeListener",
                        CompoundButton.OnCheckedChangeListener.class, listener);
            }
        }
    }

    /** Calls view.setter(listener) on every view found, the setter looked up on the view's class. */
    private static void bind(ViewFinder finder, int[] ids, String setterName, Class<?> listenerType,
            Object listener) {
        for (int id : ids) {
            View view = finder.findViewById(id);
            if (view == null) {
                continue;
            }
            try {
                Method setter = view.getClass().getMethod(setterName, listenerType);
                setter.invoke(view, listener);
            } catch (Exception e) {
                Log.e(TAG, "cannot bind " + setterName + " on " + view.getClass().getName(), e);
            }
        }
    }

    /** Runs the handler method; what it throws is thrown on, as if called directly. */
    private static void invoke(Object handler, Method method, Object... args) {
        try {
            method.invoke(handler, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
