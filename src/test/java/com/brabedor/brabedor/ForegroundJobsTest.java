package com.brabedor.brabedor;

import static com.brabedor.brabedor.Harness.*;
import static org.junit.Assert.*;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ForegroundJobsTest {

    @Test
    public void startGoesToSignInPrefilledOrToTheMainScreen() {
        prefs().edit().putString("Username", "ann@example.com").putString("FirstName", "Ann").putString("LastName", "Lee").commit();
        Activity login = launch();
        assertTrue(login instanceof LoginActivity);
        assertEquals("ann@example.com", text(login, R.id.input_email).getText().toString());
        assertEquals("Lee", text(login, R.id.input_lname).getText().toString());

        prefs().edit().putString("UserToken", "t").putInt("PropertyID", 101).putString("PropertyName", "Maple Grove Commons").commit();
        Activity main = launch();
        assertTrue(main instanceof MainActivity);
        assertEquals("Ann Lee", text(main, R.id.text_Name).getText().toString());
        assertEquals("Maple Grove Commons", text(main, R.id.text_PropertyName).getText().toString());
    }
}
