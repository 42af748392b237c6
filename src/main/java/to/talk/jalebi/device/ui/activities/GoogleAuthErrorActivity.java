package to.talk.jalebi.device.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import to.talk.R;

/**
 * Shows why Google sign-in failed (string id in the "message" extra). "Try again" ends with a
 * cancelled result whose data starts GoogleAuthActivity again; "cancel" ends without data.
 */
public class GoogleAuthErrorActivity extends BaseActivity {

	@Override
	public void onReady(Bundle savedState) {
		setContentView(R.layout.google_auth_error);
		TextView message = (TextView) findViewById(R.id.error_message);
		message.setText(getIntent().getIntExtra("message", R.string.unknown));

		findViewById(R.id.try_again).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED, new Intent(GoogleAuthErrorActivity.this, GoogleAuthActivity.class));
				finish();
			}
		});
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
