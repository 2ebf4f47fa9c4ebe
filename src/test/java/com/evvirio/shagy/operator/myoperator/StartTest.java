package com.evvirio.shagy.operator.myoperator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.evvirio.shagy.operator.myoperator.activity.BaseActivity;
import com.evvirio.shagy.operator.myoperator.activity.LoginActivity;
import com.evvirio.shagy.operator.myoperator.activity.MainActivity;
import com.evvirio.shagy.operator.myoperator.activity.PendingRegisterActivity;
import com.evvirio.shagy.operator.myoperator.activity.RegisterActivity;
import com.evvirio.shagy.operator.myoperator.activity.SelectLangActivity;
import com.evvirio.shagy.operator.myoperator.activity.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Splash, language choice and the welcome screen. */
public class StartTest extends AppTestBase {

    @Test
    public void splashOpensLanguageScreenAfterThreeSeconds() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup(); // warms up the first screen
        Thread.sleep(3500);
        nextStarted();
        Robolectric.buildActivity(SplashActivity.class).setup();
        Thread.sleep(1500);
        assertNull(nextStarted());
        Thread.sleep(2000);
        assertEquals(SelectLangActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void chosenLanguageAppliesToTheScreensAfterIt() {
        SelectLangActivity lang = Robolectric.buildActivity(SelectLangActivity.class).setup().get();
        lang.findViewById(R.id.btnSpanish).performClick();
        Intent next = nextStarted();
        assertEquals(BaseActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(lang.isFinishing());
        BaseActivity welcome = Robolectric.buildActivity(BaseActivity.class, next).setup().get();
        assertEquals("Iniciar sesión", ((Button) welcome.findViewById(R.id.btnSignIn)).getText().toString());

        Robolectric.buildActivity(SelectLangActivity.class).setup().get().findViewById(R.id.btnEnglish).performClick();
        welcome = Robolectric.buildActivity(BaseActivity.class, nextStarted()).setup().get();
        assertEquals("Sign in", ((Button) welcome.findViewById(R.id.btnSignIn)).getText().toString());
    }

    @Test
    public void signedInUnpaidOperatorSeesPendingScreenInPlaceOfDashboard() {
        signIn("3001234567");
        Robolectric.buildActivity(SelectLangActivity.class).setup().get().findViewById(R.id.btnEnglish).performClick();
        Intent next = nextStarted();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertTrue(main.isFinishing());
        assertEquals(PendingRegisterActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /** Starts the app from the launcher, with paidStatus among the extras unless null; whether the dashboard stays. */
    private static boolean dashboardAfterLaunch(String paidStatus) throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app(), SplashActivity.class);
        if (paidStatus != null) launch.putExtra("paidStatus", paidStatus);
        Robolectric.buildActivity(SplashActivity.class, launch).setup();
        Thread.sleep(3500);
        Robolectric.buildActivity(SelectLangActivity.class, nextStarted()).setup().get().findViewById(R.id.btnEnglish).performClick();
        return !Robolectric.buildActivity(MainActivity.class, nextStarted()).setup().get().isFinishing();
    }

    @Test
    public void paidStatusOfTheLaunchIntentIsStored() throws Exception {
        signIn("3001234567");
        assertFalse(dashboardAfterLaunch(null));
        assertFalse(dashboardAfterLaunch("false"));
        assertTrue(dashboardAfterLaunch("true"));
    }

    @Test
    public void welcomeHelpHidesForGoodAndSignInOpensLogin() {
        BaseActivity welcome = Robolectric.buildActivity(BaseActivity.class).setup().get();
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.helpContainer).getVisibility());
        welcome.findViewById(R.id.btnGotIt).performClick();
        assertEquals(View.GONE, welcome.findViewById(R.id.helpContainer).getVisibility());
        welcome = Robolectric.buildActivity(BaseActivity.class).setup().get();
        assertEquals(View.GONE, welcome.findViewById(R.id.helpContainer).getVisibility());

        welcome.findViewById(R.id.btnSignIn).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(welcome.isFinishing());
        welcome.findViewById(R.id.btnSignUp).performClick();
        assertEquals(RegisterActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
