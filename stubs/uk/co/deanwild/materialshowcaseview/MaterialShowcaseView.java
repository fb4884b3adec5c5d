/*
 * Stand-in for the showcase (tutorial) library, which no registry serves here: one item of a
 * sequence, its content text and dismiss button shown over the whole activity.
 */
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MaterialShowcaseView extends LinearLayout {

    MaterialShowcaseView(Context context, String content, String dismissText, final MaterialShowcaseSequence sequence) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setBackgroundColor(0xB0000000);
        setClickable(true);

        TextView contentView = new TextView(context);
        contentView.setText(content);
        contentView.setTextColor(Color.WHITE);
        contentView.setTextSize(20);
        contentView.setPadding(48, 0, 48, 48);
        addView(contentView);

        Button dismissButton = new Button(context);
        dismissButton.setText(dismissText);
        dismissButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ViewGroup) getParent()).removeView(MaterialShowcaseView.this);
                sequence.showNext();
            }
        });
        addView(dismissButton);
    }

    /**
     * Covers the whole decor view with a plain dark layer and highlights no target, unlike the
     * library's showcase.
     */
    void show(Activity activity) {
        ((ViewGroup) activity.getWindow().getDecorView()).addView(this,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
