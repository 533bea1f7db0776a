/*
 * Draws the sign-in form and hands the typed email, password and stay-signed-in choice to onLogin
 * when the button is pressed, without trimming or checking them. The caller owns the request:
 * loginInProgress disables the button and swaps its label for a spinner, and loginError picks the
 * one message shown above it. The field values live in rememberSaveable state, so they survive
 * rotation and activity recreation. A text button below opens the sign-up address in whatever app
 * handles a view intent.
 */
package com.obvifen.app.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.obvifen.app.BuildConfig
import com.obvifen.app.LoginError
import com.obvifen.app.R

/** Sign-in form: email, password and "stay signed in"; one message per [LoginError]. */
@Composable
fun LoginScreen(
    loginInProgress: Boolean,
    loginError: LoginError?,
    onLogin: (String, String, Boolean) -> Unit,
) {
    // Captured here because the click handler needs a Context for startActivity, and composition
    // locals can only be read during composition.
    val ctx = LocalContext.current
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    // Starts on, so a user who never touches the switch is kept signed in.
    var remember by rememberSaveable { mutableStateOf(true) }
    // verticalScroll lets the form scroll when the keyboard or a small screen leaves too little
    // height.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        BrandWordmark()
        Spacer(Modifier.height(24.dp))
        Text(stringResource(R.string.login_title), style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(16.dp))
        OutlinedTextField(
            value = email,
            onValueChange = { email = it },
            label = { Text(stringResource(R.string.login_email_label)) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = { Text(stringResource(R.string.login_password_label)) },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(8.dp))
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.login_stay_signed_in), Modifier.weight(1f))
            Switch(checked = remember, onCheckedChange = { remember = it })
        }
        // Nothing is drawn, not even the spacer, while loginError is null.
        loginError?.let { error ->
            Spacer(Modifier.height(8.dp))
            // The when is used as a value with no else branch, so the compiler demands one branch
            // per LoginError case, and a new case will not build until it gets a message here. A
            // Server code such as 503 is formatted into login_error_server.
            Text(
                text = when (error) {
                    // Only EmailUnverified carries text of its own; the server's message is shown
                    // as is, and the default string is used when it is null.
                    LoginError.InvalidCredentials -> stringResource(R.string.login_error_invalid_credentials)
                    is LoginError.EmailUnverified ->
                        error.message ?: stringResource(R.string.login_error_unverified_default)
                    LoginError.Network -> stringResource(R.string.login_error_network)
                    // Code 0 is an unreadable response.
                    is LoginError.Server -> if (error.code == 0) stringResource(R.string.login_error_unexpected)
                    else stringResource(R.string.login_error_server, error.code)
                    LoginError.SessionExpired -> stringResource(R.string.login_error_session_expired)
                },
                color = MaterialTheme.colorScheme.error,
                textAlign = TextAlign.Center,
            )
        }
        Spacer(Modifier.height(16.dp))
        // Passes the raw field values; pressing again while a request runs is blocked only by
        // enabled turning false through loginInProgress.
        Button(
            onClick = { onLogin(email, password, remember) },
            enabled = !loginInProgress,
            modifier = Modifier.fillMaxWidth(),
        ) {
            // The spinner replaces the label for as long as loginInProgress stays true.
            if (loginInProgress) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
            else Text(stringResource(R.string.login_button))
        }
        Spacer(Modifier.height(24.dp))
        Text(stringResource(R.string.login_signup_caption), style = MaterialTheme.typography.bodyMedium)
        // If no installed app can open the sign-up address, ActivityNotFoundException is caught
        // and the tap does nothing.
        TextButton(onClick = {
            try {
                ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(BuildConfig.SIGNUP_URL)))
            } catch (_: ActivityNotFoundException) {
            }
        }) {
            Text(stringResource(R.string.login_create_account))
        }
    }
}
