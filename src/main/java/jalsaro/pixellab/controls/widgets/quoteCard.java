/*
 * Builds a clickable card from the quote_card layout, shows the given text in its quoteText view,
 * and wires the click and long-click handlers onto the whole card.
 */
package jalsaro.pixellab.controls.widgets;

import android.content.Context;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jalsaro.pixellab.R;

public class quoteCard  extends RelativeLayout {

    TextView quoteHolder;

    public quoteCard(Context ctx, String txt, OnClickListener cAction, OnLongClickListener clAction ) {
        super(ctx);

        inflate(getContext(), R.layout.quote_card, this);

        quoteHolder =  findViewById(R.id.quoteText);
        quoteHolder.setText(txt);

        setOnClickListener(cAction);
        setOnLongClickListener(clAction);
    }

    /**
     * Replaces the shown text in place without rebuilding the card, so the handlers set in the
     * constructor stay attached.
     */
    public void setQuote(String txt){
        quoteHolder.setText(txt);
    }
}
