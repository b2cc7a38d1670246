/*
 * Covers start-up, sign in, account creation, the browser links, answers that are not JSON, and
 * sign out. Each test drives the activity from launch and checks both the screen shown and what is
 * stored. Errors are read through the fragment tagged "ConfirmationDialog" and alertMessage, after
 * waiting for that fragment to appear. saved(true) is checked for the stored user and saved(false)
 * for the stored share key, so a test can prove that a step removes them.
 */
package jp.prironor.carsharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

import jp.prironor.carsharing.fragment.CarListFragment;
import jp.prironor.carsharing.fragment.CreateUserDialogFragment;
import jp.prironor.carsharing.fragment.SigninFragment;
import jp.prironor.carsharing.util.http.HttpAsyncClient;
import jp.prironor.carsharing.util.http.HttpAsyncTask;
import jp.prironor.carsharing.util.realm.DbUtil;
import jp.prironor.carsharing.util.realm.object.ShareKey;
import jp.prironor.carsharing.util.realm.object.User;

/** Jobs 1 to 4 and 15: start, sign in, create an account, the browser links, sign out. */
public class SignInTest extends AppTest {

    @Test
    public void startWithNothingSavedShowsSignInAndLoadsNumberLocations() {
        launch(null);
        // The number locations arrive asynchronously, so the test waits before reading the first
        // one's name.
        AppHost.waitUntil(() -> app.getNumberLocations() != null);
        assertTrue(screen() instanceof SigninFragment);
        assertEquals("品川", app.getNumberLocations().get(0).getName());
    }

    @Test
    public void userSavedBeforeRestartIsSignedInAtNextStart() throws Exception {
        User user = signedUp();
        // Clearing the in-memory user and running onCreate again acts as a restart, which must
        // read the stored user back with its token.
        app.setUser(null);
        app.onCreate();
        assertEquals(user.getAccessToken(), app.getSignedInUser().getAccessToken());
        launch(null);
        assertTrue(screen() instanceof CarListFragment);
    }

    @Test
    public void signInSavesTheUserWithItsTokenAndShowsCarList() throws Exception {
        User user = signedUp();
        // The user is removed from storage and from memory so that the app starts at sign-in,
        // while the account stays on the server.
        DbUtil.getInstance().deleteUser(null);
        app.setUser(null);
        View view = launch(null).findViewById(R.id.container);
        assertTrue(screen() instanceof SigninFragment);

        type(view, R.id.txtEmail, user.getEmail());
        // A wrong password must raise the error and store no user.
        type(view, R.id.txtPassword, "wrong-password");
        click(view.findViewById(R.id.btnSignIn));
        AppHost.waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("ConfirmationDialog") != null);
        assertEquals("メールアドレスまたはパスワードが違います", alertMessage());
        assertNull(saved(true));

        type(view, R.id.txtPassword, user.getPassword());
        click(view.findViewById(R.id.btnSignIn));
        waitForScreen(CarListFragment.class);
        User saved = (User) saved(true);
        assertEquals(user.getEmail(), saved.getEmail());
        assertNotNull(saved.getAccessToken());
        // The stored user keeps the token but not the password.
        assertNull(saved.getPassword());
        assertEquals(saved.getAccessToken(), app.getSignedInUser().getAccessToken());
    }

    @Test
    public void savedUserWithTokenSkipsSignInWhenItResumes() throws Exception {
        signedUp();
        app.setUser(null);
        launch(null);
        assertTrue(screen() instanceof CarListFragment);
    }

    @Test
    public void createAccountRegistersOnServerAndShowsCarList() throws Exception {
        click(launch(null).findViewById(R.id.btnCreateUser));
        CreateUserDialogFragment dialog = dialogFragment(CreateUserDialogFragment.TAG);
        View form = dialog.getDialog().findViewById(R.id.btnCreateUser).getRootView();
        // unique() keeps the address clear of accounts made by earlier tests.
        String email = "new" + unique() + "@example.com";
        type(form, R.id.txtName, "山田太郎");
        type(form, R.id.txtPhone, "09012345678");
        type(form, R.id.txtEmail, email);
        type(form, R.id.txtPassword, "secret1");
        type(form, R.id.txtPassword2, "secret1");
        click(form.findViewById(R.id.btnCreateUser));

        waitForScreen(CarListFragment.class);
        assertEquals(email, ((User) saved(true)).getEmail());
        // Signing in straight to the API with the new address and password shows the account
        // exists on the server.
        assertTrue(post("/users/sign_in.json", "{\"user\":{\"email\":\"" + email + "\",\"password\":\"secret1\"}}", null)
                .getAsJsonObject().has("access_token"));
    }

    @Test
    public void createAccountChecksEachFieldAndShowsTheServersError() throws Exception {
        User taken = signedUp();
        DbUtil.getInstance().deleteUser(null);
        app.setUser(null);
        click(launch(null).findViewById(R.id.btnCreateUser));
        CreateUserDialogFragment dialog = dialogFragment(CreateUserDialogFragment.TAG);
        View form = dialog.getDialog().findViewById(R.id.btnCreateUser).getRootView();
        // Each row fills the five fields in order and names the expected message; the last row
        // reuses an existing account's address, so only the server can reject it.
        String[][] cases = {
                // name, phone, email, password, password again, message
                {"", "", "", "", "", "すべての項目を入力してください"},
                {"", "0312345678", "a@b.jp", "secret1", "secret1", "氏名を入力してください"},
                {"山田", "", "a@b.jp", "secret1", "secret1", "電話番号を入力してください"},
                {"山田", "031234567", "a@b.jp", "secret1", "secret1", "電話番号は10桁以上で入力してください"},
                {"山田", "0312345678", "", "secret1", "secret1", "メールアドレスを入力してください"},
                {"山田", "0312345678", "a b@b.jp", "secret1", "secret1", "メールアドレスの形式が正しくありません"},
                {"山田", "0312345678", "a@b.jp", "", "", "パスワードを入力してください"},
                {"山田", "0312345678", "a@b.jp", "ひみつsecret", "ひみつsecret", "パスワードは半角英数字と記号(?*%@_-)で入力してください"},
                {"山田", "0312345678", "a@b.jp", "sec ret1", "sec ret1", "パスワードは半角英数字と記号(?*%@_-)で入力してください"},
                {"山田", "0312345678", "a@b.jp", "abc12", "abc12", "パスワードは6文字以上で入力してください"},
                {"山田", "0312345678", "a@b.jp", "secret1", "secret2", "パスワードが一致しません"},
                {"山田", "0312345678", taken.getEmail(), "secret1", "secret1", "このメールアドレスは既に登録されています"},
        };
        for (String[] c : cases) {
            type(form, R.id.txtName, c[0]);
            type(form, R.id.txtPhone, c[1]);
            type(form, R.id.txtEmail, c[2]);
            type(form, R.id.txtPassword, c[3]);
            type(form, R.id.txtPassword2, c[4]);
            click(form.findViewById(R.id.btnCreateUser));
            // Each message arrives in the confirmation fragment; the assertion's label of name,
            // email and password tells which row failed.
            AppHost.waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("ConfirmationDialog") != null);
            assertEquals(c[0] + "/" + c[2] + "/" + c[3], c[5], alertMessage());
        }
        // After all the errors the form is still open and no user is stored.
        assertTrue(dialog.getDialog().isShowing());
        assertNull(saved(true));
    }

    @Test
    public void dialogsThatTheSystemRestoresCloseAndTheFormStays() {
        click(launch(null).findViewById(R.id.btnCreateUser));
        CreateUserDialogFragment dialog = dialogFragment(CreateUserDialogFragment.TAG);
        // Submitting the empty form raises the confirmation, so both dialogs are open when the
        // activity is recreated.
        click(dialog.getDialog().findViewById(R.id.btnCreateUser));
        assertNotNull(dialogFragment("ConfirmationDialog"));
        recreate();
        assertNull(dialogFragment(CreateUserDialogFragment.TAG));
        assertNull(dialogFragment("ConfirmationDialog"));
        click(activity.findViewById(R.id.btnCreateUser));
        assertTrue(((CreateUserDialogFragment) dialogFragment(CreateUserDialogFragment.TAG)).getDialog().isShowing());
    }

    @Test
    public void answerThatIsNotJsonReachesTheCallerAsNoAnswer() {
        // The sentinel "none" tells a response not yet delivered apart from a null response.
        AtomicReference<Object> answer = new AtomicReference<>("none");
        new HttpAsyncTask(new HttpAsyncClient() {
            @Override
            public String request() {
                // An HTML error page in place of JSON.
                return "<html><body>502 Bad Gateway</body></html>";
            }

            @Override
            public void response(Object o) {
                answer.set(o);
            }
        }).execute();
        AppHost.waitUntil(() -> !"none".equals(answer.get()));
        // The caller must get null, not the raw text.
        assertNull(answer.get());
    }

    @Test
    public void forgotPasswordAndTemporaryUserOpenTheBrowser() {
        View view = launch(null).findViewById(R.id.container);
        click(view.findViewById(R.id.btnForgotPassword));
        // getNextStartedActivity takes the intent off the queue, so the second call sees only the
        // temporary-user one.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(app.getString(R.string.url_forgot_password), browser.getDataString());
        click(view.findViewById(R.id.btnTempUser));
        assertEquals(app.getString(R.string.url_temp_user), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void signOutForgetsUserAndShowsSignIn() throws Exception {
        signedUp();
        click(launch(null).findViewById(R.id.btnSignOut));
        assertTrue(screen() instanceof SigninFragment);
        assertNull(app.getSignedInUser());
        assertNull(saved(true));
    }

    @Test
    public void logoutLinkForgetsUserAndShareKey() throws Exception {
        signedUp();
        // A share key is stored as well, to show that the logout link clears it along with the
        // user.
        DbUtil.getInstance().saveShareKey(new ShareKey("somekey"), null);
        launch("carsharing://logout");
        assertTrue(screen() instanceof SigninFragment);
        assertNull(saved(true));
        assertNull(saved(false));
        assertNull(app.getShareKey());
    }
}
