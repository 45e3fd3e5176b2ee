/*
 * Lets the user edit a string in a dialog: the given text is preloaded, the field is focused and
 * the keyboard is requested, and OK hands the result to onTextChangedListener. The swap button
 * toggles the whole text between upper and lower case, tracked by up, while clear empties the
 * field and resets that toggle. Cancel closes without calling back, and so does OK when the field
 * is empty.
 */
package jalsaro.pixellab;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

public class textEditorDialog extends AlertDialog
{

    /**
     * True means the last swap uppercased, so the next swap lowercases; starting false makes the
     * first swap uppercase.
     */
    boolean up = false;
    private final onTextChangedListener onTextChangedL;
    EditText editArea;

    public textEditorDialog(Context context, String s, onTextChangedListener onTextChangedListener)
    {
        super(context);
        onTextChangedL = onTextChangedListener;
        View v = getLayoutInflater().inflate(R.layout.text_editor_dialog,null,false);
        setView(v);
        editArea = v.findViewById(R.id.text_editor_dialog);
        editArea.setPadding(15,15,15,15);
        editArea.append(s);
        editArea.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View view, boolean b)
            {
                // Whenever the field gains focus, the window asks for the keyboard to stay
                // visible.
                if(b)
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });
        Button uodate = v.findViewById(R.id.Edit_text_Ok);
        Button cancel = v.findViewById(R.id.Edit_text_Cancel);
        uodate.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Only a completely empty string is withheld; whitespace-only text is still
                // reported.
                if(!editArea.getText().toString().isEmpty())
                    onTextChangedL.onTextDone(editArea.getText().toString());

                textEditorDialog.this.dismiss();

            }
        });
        ImageButton clear = v.findViewById(R.id.Edit_text_Clear);
        ImageButton swap = v.findViewById(R.id.Edit_text_switch);
        swap.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if(up)
                {
                    // The cursor position is saved before replacing the text and restored
                    // afterwards so the caret does not jump after the case change.
                    int index= editArea.getSelectionStart();
                    editArea.setText(editArea.getText().toString().toLowerCase());
                    editArea.setSelection(index);
                    up = false;
                }
                else
                {
                    int index = editArea.getSelectionStart();
                    editArea.setText(editArea.getText().toString().toUpperCase());
                    editArea.setSelection(index);
                    up = true;
                }
            }
        });
        clear.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                editArea.getText().clear();
                // Resetting up makes the next swap after a clear uppercase again.
                up = false;

            }
        });
        cancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                textEditorDialog.this.dismiss();
            }
        });
        editArea.setFocusable(true);
        editArea.requestFocus();
        // Any exception while requesting the keyboard is swallowed, so the dialog still opens
        // without it.
        try
        {
            InputMethodManager mgr = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.showSoftInput(editArea, InputMethodManager.SHOW_FORCED);
        }
        catch (Exception ignored) {}
    }

    int dpToPixels(int dp)
    {
        // Reads metrics from the context rather than a view, so it works regardless of whether the
        // layout has been inflated.
        return (int)TypedValue.applyDimension
                (
                        TypedValue.COMPLEX_UNIT_DIP,
                        dp,
                        getContext().getResources().getDisplayMetrics()
                );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Requests a visible keyboard when the window is created; the focus listener later raises
        // this to always visible.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public interface onTextChangedListener
    {
        public void onTextDone(String finaltext);
    }
}
