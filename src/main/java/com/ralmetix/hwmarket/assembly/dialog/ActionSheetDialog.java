/*
 * Bottom sheet with three rows: the constructor builds the window and layout, the two setters
 * attach caller listeners to the photo rows, and show() stretches the window along the bottom of
 * the screen. Cancel is wired internally and only dismisses. The photo rows never dismiss the
 * sheet themselves, so their listeners decide whether to close it.
 */
package com.ralmetix.hwmarket.assembly.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.ralmetix.hwmarket.R;

/**
 * 底部操作表<br/>
 * Take a photo, pick from the album, or cancel (which closes the sheet).
 */
public class ActionSheetDialog extends Dialog
{
    private View txtTakePhoto;
    private View txtPickFromPhotos;

    public ActionSheetDialog(Context context)
    {
        super(context);
        // The title feature has to be requested before setContentView adds content, otherwise the
        // framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        // A fully transparent background removes the default dialog frame, so only the inflated
        // layout is drawn.
        window.setBackgroundDrawable(new ColorDrawable(0x00000000));
        window.getAttributes().windowAnimations = R.style.ActionSheetAnimationStyle;
        View root = View.inflate(context, R.layout.dialog_action_sheet, null);
        txtTakePhoto = root.findViewById(R.id.dialog_actionSheet_txtTakePhoto);
        txtPickFromPhotos = root.findViewById(R.id.dialog_actionSheet_txtPickFromPhotos);
        root.findViewById(R.id.dialog_actionSheet_txtCancel).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (isShowing())
                {
                    dismiss();
                }
            }
        });
        setContentView(root);
    }

    /**
     * 拍照
     */
    public void setOnTakePhotoListener(View.OnClickListener listener)
    {
        txtTakePhoto.setOnClickListener(listener);
    }

    /**
     * 从相册选取
     */
    public void setOnPickFromPhotosListener(View.OnClickListener listener)
    {
        txtPickFromPhotos.setOnClickListener(listener);
    }

    @Override
    public void show()
    {
        super.show();
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // Applied after super.show(), on the shown window, so the sheet fills the screen width and
        // sits on the bottom edge each time it is shown.
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.gravity = Gravity.BOTTOM;
        window.setAttributes(lp);
    }
}
