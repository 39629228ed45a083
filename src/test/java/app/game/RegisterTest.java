/*
 * Checks that a first start of the free activity registers the install once. The test waits for
 * the background reply stored under the Hello preference and checks its installs count. It then
 * starts the activity again and checks that no second registration replaces that reply.
 */
package app.game;

import static org.junit.Assert.*;

import android.os.AsyncTask;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.soltenix.WordShakerAndroidFree.WordShakerFreeActivity;
import com.soltenix.WordShakerBase.GameOverTest;

/** Job 22: the first run registers the install once with the stand-in server and keeps the reply. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
	@Test
	public void firstRunPostsOnceAndStoresTheReply() throws Exception {
		// Points the app at GameOverTest's server before any activity is built, so the
		// registration posts there.
		GameOverTest.useStandIn();
		Robolectric.buildActivity(WordShakerFreeActivity.class).setup();
		assertTrue(AppUtil.firstRun);
		assertFalse(AppUtil.testMode); // the build isn't debuggable: no test flag
		// Polls for up to 300 × 10 ms = 3 s, since a background task writes the reply; the loop
		// stops as soon as Hello is set.
		for (int i = 0; i < 300 && AppUtil.prefs.getString("Hello", null) == null; i++)
			Thread.sleep(10);
		String hello = AppUtil.prefs.getString("Hello", null);
		assertTrue(new JSONObject(hello).getInt("installs") > 0);

		// the next start posts nothing: a task queued behind it would have replaced the reply
		Robolectric.buildActivity(WordShakerFreeActivity.class).setup();
		assertFalse(AppUtil.firstRun);
		CountDownLatch queued = new CountDownLatch(1);
		// Queues a no-op behind anything the second start put on AsyncTask's serial executor. Once
		// the latch opens, every earlier task has run, so an unchanged Hello proves that nothing
		// posted.
		AsyncTask.SERIAL_EXECUTOR.execute(queued::countDown);
		assertTrue(queued.await(5, TimeUnit.SECONDS));
		assertEquals(hello, AppUtil.prefs.getString("Hello", null));
	}
}
