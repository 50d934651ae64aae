/*
 * Stand-in for the FirebaseUI sign-in screen: a plain form asking for an email. Signing in makes
 * a user whose uid is derived from the email current in FirebaseAuth, then finishes with RESULT_OK
 * and the response in the result Intent (see IdpResponse). Back finishes with RESULT_CANCELED and
 * no data. The views have the ids android.R.id.title, android.R.id.edit and android.R.id.button1.
 */
package com.firebase.ui.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class AuthUIStandInActivity extends Activity {

    private EditText emailField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextView title = new TextView(this);
        title.setId(android.R.id.title);
        title.setText("Sign in with email");

        emailField = new EditText(this);
        emailField.setId(android.R.id.edit);
        emailField.setHint("Email");
        emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        Button signInButton = new Button(this);
        signInButton.setId(android.R.id.button1);
        signInButton.setText("Sign in");
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signIn();
            }
        });

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(title);
        layout.addView(emailField);
        layout.addView(signInButton);
        setContentView(layout);
    }

    /**
     * The same email always gives the same uid. An empty email shows an error and stays.
     */
    private void signIn() {
        String email = emailField.getText().toString().trim();
        if (email.isEmpty()) {
            emailField.setError("Enter your email");
            return;
        }
        FirebaseAuth.getInstance().signIn(UUID.nameUUIDFromBytes(email.getBytes(StandardCharsets.UTF_8)).toString());
        setResult(RESULT_OK, new Intent().putExtra(IdpResponse.EXTRA_EMAIL, email));
        finish();
    }
}
