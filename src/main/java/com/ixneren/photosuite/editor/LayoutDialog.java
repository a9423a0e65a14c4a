/*
 * A dialog without a title that hosts a single OverlayEffect view, passing it the constructor's
 * values, flag and selection listener, inside a padded light grey layout centered horizontally.
 */
package com.ixneren.photosuite.editor;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;

import com.ixneren.common.android.DensityUtils;

public class LayoutDialog extends Dialog {
    /**
     * Handed on unchanged to the OverlayEffect; the dialog itself never calls it.
     */
    private SelectionListener listener;
    private int[] values;
    private boolean flag;
    
    public LayoutDialog(Context context, int[] values, boolean flag, SelectionListener listener) {
        super(context);
        
        this.values = values;
        this.flag = flag;
        this.listener = listener;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // requestWindowFeature must come before setContentView, so the title is removed first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Context c = getContext();
        LinearLayout l = new LinearLayout(c);
        
        l.setGravity(Gravity.CENTER_HORIZONTAL);
        l.setBackgroundColor(0xffeeeeee);
        // 12 dp is converted to pixels, so the padding keeps the same physical size across screen
        // densities.
        int pad = (int)DensityUtils.dpToPx(c, 12);
        l.setPadding(pad, pad, pad, pad);
        l.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        
        OverlayEffect o = new OverlayEffect(c, values, flag, listener);
        l.addView(o);
        
        setContentView(l);

    }
            
    
    public interface SelectionListener {
        void onSelected(int type);
        void onCancel();
    }

}
