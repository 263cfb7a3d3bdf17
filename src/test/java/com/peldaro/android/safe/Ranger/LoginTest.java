/*
 * Exercises the Login screen by filling its four fields and reading the outcome from alert
 * dialogs, the finishing state and stored preferences. register is shared with other tests that
 * need a stored child; it waits until Login is finishing before callers read what it stored. The
 * form check runs before any request, and the login path must restore a child ID cleared from
 * memory.
 */
package com.peldaro.android.safe.Ranger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.peldaro.android.safe.RangerTablet.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	private Login login;
	/**
	 * A nanoTime suffix gives each test instance an address not registered before.
	 */
	private final String email = "parent" + System.nanoTime() + "@mail.example";

	@Before
	public void openLogin() {
		login = (Login) AppHost.launch();
	}

	private static void fill(Login login, String mail, String password, String confirm, String child) {
		((EditText) login.findViewById(R.id.etParentEmail)).setText(mail);
		((EditText) login.findViewById(R.id.etPassword)).setText(password);
		((EditText) login.findViewById(R.id.etConfirmPassword)).setText(confirm);
		((EditText) login.findViewById(R.id.etChildName)).setText(child);
	}

	private View button() {
		return login.findViewById(R.id.btnRegister);
	}

	private String dialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Returns null while no dialog has been shown, which is what waitFor polls on.
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}

	private void fill(String mail, String password, String confirm, String child) {
		fill(login, mail, password, confirm, child);
	}

	static void register(Login login, String mail, String child) {
		login.findViewById(R.id.registerMenu).performClick();
		fill(login, mail, "secret", "secret", child);
		login.findViewById(R.id.btnRegister).performClick();
		AppHost.waitFor(() -> login.isFinishing());
	}

	@Test
	public void registeringStoresTheChildIdAndOpensTheBrowser() {
		register(login, email, "Tom");
		// The stored child ID must be above 1000, and the next screen must be the browser.
		assertTrue(RangerApp.APP.prefs.getInt(Constant.PREF_CHILD_ID, 0) > 1000);
		assertEquals(SafeWebBrowser.class, AppHost.follow(login).getClass());
	}

	@Test
	public void loggingInAnswersTheStoredChildAndAWrongPasswordShowsTheServersMessage() {
		register(login, email, "Tom");
		int childId = RangerApp.APP.prefs.getInt(Constant.PREF_CHILD_ID, 0);
		// Zeroing the in-memory child ID means the later equality can only pass if login stores it
		// again.
		RangerApp.APP.getProfile().childID = 0;

		login = Robolectric.buildActivity(Login.class).setup().get();
		login.findViewById(R.id.loginMenu2).performClick();
		// In login mode the confirm field is hidden, so it is left empty.
		assertEquals(View.GONE, login.findViewById(R.id.etConfirmPassword).getVisibility());
		fill(email, "wrong", "", "Tom");
		button().performClick();
		// The button stays disabled while the request is out and is enabled again once the
		// server's message is shown.
		assertFalse(button().isEnabled());
		AppHost.waitFor(() -> dialogMessage() != null);
		assertEquals("Wrong email or password.", dialogMessage());
		assertTrue(button().isEnabled());

		fill(email, "secret", "", "Tom");
		button().performClick();
		AppHost.waitFor(() -> login.isFinishing());
		assertEquals(childId, RangerApp.APP.getProfile().childID);
	}

	@Test
	public void theFormIsCheckedRuleByRuleBeforeAnythingIsSent() {
		login.findViewById(R.id.registerMenu).performClick();
		// Each row breaks one rule, giving email, password, confirm and child name, then the
		// expected message. The button staying enabled shows that nothing was sent.
		String[][] cases = {
			{ "not-an-email", "secret", "secret", "Tom", "Please enter a valid email address." },
			{ email, "secret", "", "Tom", "Please enter the password in both fields." },
			{ email, "secret", "secret", "", "Please enter your child's name." },
			{ email, "secret", "other", "Tom", "The two passwords do not match." },
		};
		for (String[] c : cases) {
			fill(c[0], c[1], c[2], c[3]);
			button().performClick();
			assertEquals(c[4], dialogMessage());
			assertTrue(button().isEnabled());
		}
	}
}
