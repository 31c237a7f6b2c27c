/*
 * Builds the welcome screen and the sign-up and log-in form of the account flow in Jetpack
 * Compose. WelcomeScreen only routes to create-account or log-in through its two callbacks.
 * AuthScreen keeps name, email, password, visibility, attempt, busy and server-error state in
 * remembered values, checks them with the file's email and password rules, and hands the values to
 * onSubmit. The caller must later invoke the supplied fail callback, with null or a message, to
 * leave the busy state; until then further submits are ignored and the inputs stay disabled. The
 * preview parameters only seed that initial state.
 */
package space.mana.smartbag

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

private val EMAIL = Regex("""^[^\s@]{1,64}@[^\s@]{1,190}\.[^\s@]{2,}$""")

/**
 * Trims before matching, so leading or trailing spaces never cause the error; returns null when
 * the address is valid.
 */
private fun emailError(e: String): String? =
    if (EMAIL.matches(e.trim())) null else "Enter a valid email address."

/**
 * Counts the UTF-16 chars of the untrimmed password: seven characters give the message, eight
 * return null. Only sign-up uses this rule; log-in only checks that the password is not empty.
 */
private fun passwordError(p: String): String? =
    if (p.length < 8) "Use at least 8 characters for your password." else null

@Composable
fun WelcomeScreen(onCreate: () -> Unit, onLogIn: () -> Unit) {
    val c = LocalPalette.current
    // One button block, emitted in exactly one of two places below depending on big, so the
    // actions never appear twice.
    val actions: @Composable () -> Unit = {
        Pill("Create account", Modifier.fillMaxWidth(), onClick = onCreate)
        Spacer(Modifier.height(4.dp))
        TextAction("I already have an account", Modifier.fillMaxWidth(), onClick = onLogIn)
    }
    Column(Modifier.fillMaxSize().background(c.bg).statusBarsPadding()) {
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp),
        ) {
            Spacer(Modifier.height(32.dp))
            Logo(size = 32.dp)
            Spacer(Modifier.height(48.dp))
            Txt(
                "The bag that checks you out.",
                Type.display,
                bold = true,
                modifier = Modifier.semantics { heading() },
            )
            Spacer(Modifier.height(16.dp))
            Txt(
                "Drop groceries in your bag and just walk out. Your receipt lands here as you leave.",
                Type.body, c.muted,
            )
            Spacer(Modifier.height(40.dp))

            Beat(n = 1, title = "Drop it in", body = "Put groceries in your bag as you shop.")
            Hairline()
            Beat(n = 2, title = "It knows", body = "Each item shows up here with the store's price.")
            Hairline()
            Beat(n = 3, title = "Walk out", body = "Your card is charged as you leave the store.")

            Spacer(Modifier.height(24.dp))
            // With large sizes the actions scroll with the content.
            if (big) {
                actions()
                Spacer(Modifier.height(24.dp))
                // A spacer sized to the navigation bar inset keeps the last action clear of that
                // bar when the content is scrolled to the end.
                Spacer(Modifier.navigationBarsPadding())
            }
        }
        if (!big) {
            // Otherwise they stay docked in the bottom area.
            BottomArea { actions() }
        }
    }
}

@Composable
private fun Beat(n: Int, title: String, body: String) {
    val c = LocalPalette.current
    // mergeDescendants makes accessibility services treat the number, title and body as one node
    // that is read together.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 64.dp)
            .padding(vertical = 16.dp)
            .semantics(mergeDescendants = true) {},
        verticalAlignment = Alignment.Top,
    ) {
        // The fixed 24 dp number column keeps the titles aligned across beats whatever the width
        // of the digit.
        Box(Modifier.width(24.dp)) {
            Txt("$n", Type.body, c.faint, mono = true)
        }
        Spacer(Modifier.width(16.dp))
        Column(Modifier.weight(1f)) {
            Txt(title, Type.body, bold = true)
            Txt(body, Type.caption, c.muted)
        }
    }
}

@Composable
fun AuthScreen(
    signUp: Boolean,
    onBack: () -> Unit,
    onSwitch: () -> Unit,
    onSubmit: (name: String, email: String, password: String, fail: (String?) -> Unit) -> Unit,
    // Preview-only: initial name, email and password.
    preview: Triple<String, String, String>? = null,
    // Preview-only: initial server error.
    previewError: String? = null,
    // Preview-only: initial busy state.
    previewBusy: Boolean = false,
    // Preview-only: shows field errors as if submit had been tapped.
    previewTried: Boolean = false,
) {
    val c = LocalPalette.current
    val focus = LocalFocusManager.current
    // remember has no keys, so changing preview or signUp after the first composition does not
    // reset these values.
    val nameVal = remember { mutableStateOf(preview?.first ?: "") }
    val emailVal = remember { mutableStateOf(preview?.second ?: "") }
    val passVal = remember { mutableStateOf(preview?.third ?: "") }
    val show = remember { mutableStateOf(false) }
    val tried = remember { mutableStateOf(previewTried) }
    val busy = remember { mutableStateOf(previewBusy) }
    val serverError = remember { mutableStateOf(previewError) }

    // Field errors appear only after a submit attempt, so an empty form is not flagged when it
    // first appears. The name rule applies only when signing up.
    val nameErr = if (tried.value && signUp && nameVal.value.isBlank()) "Enter your name." else null
    val emailErr = if (tried.value) emailError(emailVal.value) else null
    val passErr = if (tried.value) {
        if (signUp) passwordError(passVal.value)
        else if (passVal.value.isEmpty()) "Enter your password." else null
    } else null
    val passwordFocus = remember { FocusRequester() }

    // Re-checks the rules directly instead of reading nameErr and the other error values, because
    // those were computed during this composition before tried became true; on the first tap they
    // would still be null.
    fun submit() {
        tried.value = true
        val ok = (!signUp || nameVal.value.isNotBlank()) &&
            emailError(emailVal.value) == null &&
            (if (signUp) passwordError(passVal.value) == null else passVal.value.isNotEmpty())
        // The busy check drops repeated taps and keyboard Done presses while a request is pending.
        if (ok && !busy.value) {
            focus.clearFocus()
            busy.value = true
            serverError.value = null
            // Name and email are sent trimmed, but the password is sent exactly as typed. This
            // callback is the only path that clears busy: a null msg leaves nothing to show, while
            // a message is displayed and the password is wiped so it must be typed again.
            onSubmit(nameVal.value.trim(), emailVal.value.trim(), passVal.value) { msg ->
                busy.value = false
                serverError.value = msg
                if (msg != null) passVal.value = ""
            }
        }
    }

    SecureScreen()

    Column(Modifier.fillMaxSize().background(c.bg)) {
        // Passes null instead of onBack while a request is pending.
        TopBar(if (busy.value) null else onBack)
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp),
        ) {
            Spacer(Modifier.height(8.dp))
            ScreenTitle(
                title = if (signUp) "Create your account" else "Log in",
                sub = if (signUp) "Your cards and bags stay with your account, on any phone."
                else "Welcome back.",
            )
            Spacer(Modifier.height(32.dp))

            if (signUp) {
                Field(
                    label = "Name",
                    value = nameVal.value,
                    onChange = { nameVal.value = it.take(60) },
                    enabled = !busy.value,
                    error = nameErr,
                    caps = KeyboardCapitalization.Words,
                )
                Spacer(Modifier.height(24.dp))
            }
            Field(
                label = "Email",
                value = emailVal.value,
                onChange = { emailVal.value = it.take(254).replace(" ", "") },
                enabled = !busy.value,
                error = emailErr,
                keyboard = KeyboardType.Email,
                onAction = { passwordFocus.requestFocus() },
            )
            Spacer(Modifier.height(24.dp))
            Field(
                label = "Password",
                value = passVal.value,
                onChange = { passVal.value = it.take(128) },
                modifier = Modifier.focusRequester(passwordFocus),
                enabled = !busy.value,
                error = passErr,
                hint = if (signUp) "At least 8 characters" else null,
                keyboard = KeyboardType.Password,
                imeAction = ImeAction.Done,
                onAction = { submit() },
                visual = if (show.value) VisualTransformation.None else PasswordVisualTransformation(),
                trailing = {
                    TextAction(
                        if (show.value) "Hide" else "Show",
                        Modifier.semantics { contentDescription = if (show.value) "Hide password" else "Show password" },
                        onClick = { show.value = !show.value },
                    )
                },
            )
            Spacer(Modifier.height(24.dp))
        }
        BottomArea {
            // Shows the message returned through the fail callback; it is cleared at the start of
            // each accepted submit.
            ErrorLine(serverError.value)
            BusyPill(
                label = if (signUp) "Create account" else "Log in",
                busy = busy.value,
                onClick = { submit() },
            )
            Spacer(Modifier.height(4.dp))
            TextAction(
                if (signUp) "Log in instead" else "Create an account",
                Modifier.fillMaxWidth(), enabled = !busy.value, onClick = onSwitch,
            )
        }
    }
}
