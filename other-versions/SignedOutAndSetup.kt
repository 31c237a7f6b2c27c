/*
 * Composables that route the signed-out screens and the setup flow, plus two shared UI values.
 * SignedOut switches on a string held in Nav between welcome, login and signup, and reduces the
 * account callback to just its error. SetupStep shows the head of Nav's setup list, pops it when
 * that step finishes, and provides a (current, total) progress pair to the screens below.
 */
package space.mana.smartbag

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.key
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
private fun SignedOut(nav: Nav, actions: AppActions, ui: AppUi) {
    when (nav.signedOutScreen) {
        "signup", "login" -> {
            // One flag picks both the screen mode and which account action runs on submit.
            val signUp = nav.signedOutScreen == "signup"
            BackHandler { nav.signedOutScreen = "welcome" }
            // Keying on signUp drops AuthScreen's remembered state when switching between login
            // and signup.
            key(signUp) {
                AuthScreen(
                    signUp = signUp,
                    onBack = { nav.signedOutScreen = "welcome" },
                    onSwitch = { nav.signedOutScreen = if (signUp) "login" else "signup" },
                    onSubmit = { name, email, password, done ->
                        val after: (String?, AccountState?) -> Unit = { err, _ ->
                            done(err)
                        }
                        if (signUp) actions.signUp(name, email, password, after)
                        else actions.signIn(email, password, after)
                    },
                )
            }
        }
        else -> WelcomeScreen(
            onSignUp = { nav.signedOutScreen = "signup" },
            onLogin = { nav.signedOutScreen = "login" },
        )
    }
}

/** Setup flow: shows the first pending step (permissions, pairing, card)
 *  and moves on to the next one when it completes. */
@Composable
private fun SetupStep(nav: Nav, ui: AppUi, actions: AppActions) {
    // Pops the finished head step; the empty check stops a late second completion from throwing.
    val next = { if (nav.setup.isNotEmpty()) nav.setup.removeAt(0); Unit }
    // maxOf keeps total at least the remaining count; e.g. setupTotal 3 with two steps left gives
    // total 3 and current 2.
    val total = maxOf(nav.setupTotal, nav.setup.size)
    val current = total - nav.setup.size + 1
    // Precondition: setup must be non-empty here, since first() needs an element.
    CompositionLocalProvider(LocalSetupProgress provides (current to total)) { when (nav.setup.first()) {
        Step.Perms -> {
            // Reruns whenever readiness changes and advances as soon as it is true, including when
            // already ready on entry.
            LaunchedEffect(ui.perms.ready) { if (ui.perms.ready) next() }
            PermissionsScreen(ui.perms,
                onGrant = { actions.grantPermissions() },
                onSettings = { actions.openSettings() }, setupStep = true)
        }
        Step.Pair -> key("pair") {
            PairFlow(ui, actions, setupStep = true,
                onComplete = { next() })
        }
        Step.Card -> AddCardScreen(
            ui.account.cards.isEmpty(), 3, null,
            { next() }, { card, done -> actions.checkCard(card, done) },
            { next() })
    }}
}

/**
 * AppUi() is the fallback when no provider sits above the reader.
 */
val LocalAppUi: ProvidableCompositionLocal<AppUi> = compositionLocalOf { AppUi() }

/** Height of the tab bar. */
val TabBarHeight: Dp = 64.dp
