/*
 * Feedback dialog: the constructor inflates the layout, wires the OK and Cancel buttons, fills a
 * three-entry type spinner and focuses the text area with the keyboard shown. OK sends only when
 * the message is longer than 15 characters, building an email intent from the selected type, the
 * message and the device info passed in. Shorter text shows a toast and keeps the dialog open.
 */
package jalsaro.pixellab;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

public class ContactDialog extends AlertDialog {
	
	View v;
	String info="";
	
	protected ContactDialog(Context context, String deviceInfo){
		super(context);
		info = deviceInfo;
		View mainV = getLayoutInflater().inflate(R.layout.contact_dialog, null);
		setView(mainV);
		mainV.findViewById(R.id.contact_dialog_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The check is strictly more than 15 characters, so a message of exactly 15
				// characters is rejected.
				if(getMessage().length()>15){
					sendMessage();
					dismiss();
				}
				else{
					Toast.makeText(getContext(), "Message below required length !", Toast.LENGTH_SHORT).show();
				}
			}
		});
		mainV.findViewById(R.id.contact_dialog_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		// Spinner order must match the switch in getType: position 0 is bug, 1 is idea, 2 is
		// question.
		type = mainV.findViewById(R.id.contact_dialog_type);
		
		String[] typeNames = {mainV.getContext().getString(R.string.feedback_bug)
				, mainV.getContext().getString(R.string.feedback_idea)
				, mainV.getContext().getString(R.string.feedback_question)};
		
		ArrayAdapter adapter = new ArrayAdapter<String>(mainV.getContext(), android.R.layout.simple_spinner_item,typeNames);
		type.setAdapter(adapter); 
		
		editArea = mainV.findViewById(R.id.contact_dialog_content);
		editArea.setPadding(15, 15, 15, 15);
		
		editArea.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Forces the keyboard visible whenever the text area regains focus.
				if(hasFocus)
					ContactDialog.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			}
		});
		editArea.setFocusable(true);
		editArea.requestFocus();
		// Any exception from showing the keyboard is swallowed so construction continues.
		try{
			InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(editArea, InputMethodManager.SHOW_FORCED);
			}
			catch(Exception e){}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requests the keyboard when the dialog window appears, alongside the forced show in the
		// constructor.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	private EditText editArea;
	
	private String getMessage(){
		if(editArea.getText()!=null){
			return editArea.getText().toString();
		}
		return "";
	}
	
	Spinner type;
	/**
	 * Maps the spinner position to a fixed tag; any other position, such as -1 when nothing is
	 * selected, falls back to message.
	 */
	String getType(){
		int selectedItemPosition = type.getSelectedItemPosition();
		switch(selectedItemPosition){
		case 0: return "bug";
		case 1: return "idea";
		case 2: return "question";
		
		}
		return "message";
	}
	
	private void sendMessage(){
		// Throwable is caught so any failure while building or launching the email shows a toast
		// instead of crashing.
		try{
			composeEmail(new String[]{"feedback@studio.example"},"Feedback For PixelLab 1.9");
		}
		catch(Throwable e){
			Toast.makeText(getContext(), getContext().getString(R.string.email_load_error),Toast.LENGTH_SHORT).show();
		}
	}
	
	private void composeEmail(String[] addresses, String subject) {
	    Intent intent = new Intent(Intent.ACTION_SENDTO);
	    intent.setData(Uri.parse("mailto:")); // only email apps should handle this
	    intent.putExtra(Intent.EXTRA_EMAIL, addresses);
	    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
	    // The body is the type tag header, then the message after a dash, then the device info
	    // after blank lines.
	    intent.putExtra(Intent.EXTRA_TEXT, "Feedback (" +getType() + ") : \n"+"-"+getMessage()+"\n\n\n\nDevice info (don't remove) : " +info);
	    // Launches only if some app resolves the mailto intent; otherwise a toast reports that
	    // there is no email app.
	    if (intent.resolveActivity(getContext().getPackageManager()) != null) {
	        getContext().startActivity(intent);
	    }else		    	Toast.makeText(getContext(), getContext().getString(R.string.no_email_app),Toast.LENGTH_SHORT).show();
	}

}
