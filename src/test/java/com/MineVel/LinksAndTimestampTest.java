/*
 * Checks that links open in a native app when one can handle them and fall back to a web page when
 * none can. It does this by registering fake resolvers for each VIEW URI in the shadow package
 * manager. checkActivities(true) means an intent with no registered resolver cannot be started, so
 * only a registered target can open. The last two tests decrypt with plain AES/CBC/NoPadding,
 * using the key as the IV, to check the signed timestamp and AesCipher's padding.
 */
package com.MineVel;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.util.Base64;

import com.MineVel.utils.AesCipher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LinksAndTimestampTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;
    private ShadowPackageManager pm;

    @Before
    public void launch() {
        main = AppHost.launchMain();
        pm = shadowOf(app.getPackageManager());
        // With activity checking on, starting an intent that no registered resolver answers fails;
        // the tests rely on this to force the fallback.
        shadowOf(app).checkActivities(true);
    }

    private Intent view(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    private void answers(String uri) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        // The package name is built from the scheme, so a market: URI gets other.market, the name
        // storeElseWeb later removes.
        info.activityInfo.packageName = "other." + Uri.parse(uri).getScheme();
        info.activityInfo.name = "Viewer";
        pm.addResolveInfoForIntent(view(uri), info);
    }

    private String opened() {
        return shadowOf(main).getNextStartedActivity().getDataString();
    }

    /** Clicks twice: once with a store app answering market:, once with only a browser. */
    private void storeElseWeb(Runnable click, String market, String web) {
        answers(market);
        answers(web);
        click.run();
        assertEquals(market, opened());
        // Removing only the market resolver leaves the https one, so the second click must fall
        // back to the web page.
        pm.removeResolveInfosForIntent(view(market), "other.market");
        click.run();
        assertEquals(web, opened());
    }

    @Test
    public void rateOpensStoreElseWebPage() {
        NavigationView nav = main.findViewById(R.id.navigation_view);
        storeElseWeb(() -> nav.getMenu().performIdentifierAction(R.id.rate, 0),
                "market://details?id=com.MineVel", "https://play.google.com/store/apps/details?id=com.MineVel");
    }

    @Test
    public void moreAppsOpensStoreElseWebPage() {
        AppHost.open(main, R.id.moreapps);
        storeElseWeb(() -> main.findViewById(R.id.notas).performClick(),
                "market://details?id=com.example.otherapp", "https://play.google.com/store/apps/details?id=com.example.otherapp");
    }

    @Test
    public void facebookOpensAppPageElseWebPage() {
        AppHost.open(main, R.id.about);
        // At first only the web URI resolves, so it opens. Once the fb: URI also resolves, the
        // same click prefers the app page.
        answers("https://www.facebook.com/examplepage/");
        main.findViewById(R.id.facebook).performClick();
        assertEquals("https://www.facebook.com/examplepage/", opened());
        answers("fb://page/000000000000000");
        main.findViewById(R.id.facebook).performClick();
        assertEquals("fb://page/000000000000000", opened());
    }

    @Test
    public void signedTimestampIsCurrentTimeEncryptedWithSignatureKey() throws Exception {
        String data = main.getSignedTimestamp();
        // 32 bytes written as 64 lowercase hex digits, which is two AES blocks.
        assertTrue(data, data.matches("[0-9a-f]{64}"));
        // The key is built by hashing the signature bytes with SHA-1, base64-encoding the digest
        // and taking the first 16 characters as a 128-bit key. The same bytes serve as the IV.
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(new android.content.pm.Signature("3082016a30820113a003020102020456e8a1f4").toByteArray());
        byte[] key = Base64.encodeToString(digest, Base64.DEFAULT).substring(0, 16).getBytes();
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
        byte[] bytes = new byte[32];
        for (int i = 0; i < 32; i++) {
            // Each pair of hex digits becomes one byte; for example "ff" parses to 255 and is cast
            // to -1.
            bytes[i] = (byte) Integer.parseInt(data.substring(2 * i, 2 * i + 2), 16);
        }
        String plain = new String(cipher.doFinal(bytes));
        // The plain text is the 19-character timestamp followed by 13 spaces of padding, filling
        // 32 bytes.
        assertTrue(plain, plain.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d {13}"));
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The timestamp is written in Asia/Calcutta time, so parsing it in any other zone would
        // shift the age by hours.
        format.setTimeZone(TimeZone.getTimeZone("Asia/Calcutta"));
        long age = System.currentTimeMillis() - format.parse(plain.trim()).getTime();
        assertTrue("age " + age, age >= 0 && age < 5000);
    }

    @Test
    public void textOfManyByteCharactersIsPaddedToWholeBlocks() throws Exception {
        byte[] key = "0123456789abcdef".getBytes();
        // Padding counts bytes, not characters. The five-character word is 7 UTF-8 bytes, since
        // each accented letter takes two, so 9 spaces fill one 16-byte block.
        byte[] encrypted = new AesCipher("0123456789abcdef", "0123456789abcdef").encrypt("Gr\u00f6\u00dfe");
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
        assertEquals("Gr\u00f6\u00dfe         ", new String(cipher.doFinal(encrypted), "UTF-8"));
    }
}
