/*
 * Tests the kit's Android components under Robolectric: the visitor job service, the reader
 * service with its numbered actions and keep-alive, the update job, the manifest entries and the
 * looper thread. The job helper builds parameters carrying only an id and extras, and the job
 * tests pass them straight to onStartJob. The service test moves the main looper's clock forward
 * into the keep-alive's reconnect window, then waits for a scan started from another thread.
 */
package com.evrivo.developmentkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobParameters;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Handler;
import android.os.PersistableBundle;
import android.os.Vibrator;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The Android components: the visitor job, the reader service with its actions and keep-alive, the looper thread. */
@RunWith(RobolectricTestRunner.class)
public class ComponentsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Only the job id and the extras are filled; every other argument is null, zero or false.
     */
    static JobParameters job(int id, PersistableBundle extras) {
        return new JobParameters(null, null, id, extras, null, null, 0, false, false, false, null, null, null);
    }

    @Test
    public void theVisitorJobRaisesItsFlagOrRevokesTheNamedCard() {
        VisitorHandlerJobService service = Robolectric.buildService(VisitorHandlerJobService.class).create().get();
        // With no extras the job finishes at once, returning false, and records the revoked flag
        // in the error preferences.
        assertFalse(service.onStartJob(job(380, new PersistableBundle())));
        assertTrue(app.getSharedPreferences(ErrorReporter.prefsName, 0).getBoolean(ErrorReporter.keyVisitorRevoked, false));

        // The database row keeps the plain name, while the kit's card below holds the name as hex;
        // the job has to match both from the one plain name it is given.
        ContentValues row = new ContentValues();
        row.put(CardRepository.COLUMN_ID, "1");
        row.put(CardRepository.COLUMN_CONF_NAME, "visitor-1");
        row.put(CardRepository.COLUMN_STATE, "01");
        CardRepository.getInstance(app).getWritableDatabase().insert(CardRepository.TABLE, null, row);
        Vcard kitCard = new Vcard(false);
        kitCard.setConfName(Util.bytesToHex("visitor-1".getBytes()));
        new ArcBlue(app).getVcardManager().cards.add(kitCard);
        // A job with no name revokes nothing and keeps the kit's cards.
        assertFalse(service.onStartJob(job(22, new PersistableBundle())));
        assertEquals(1, ArcBlue.instance.getVcardManager().cards.size());
        PersistableBundle extras = new PersistableBundle();
        extras.putString("confName", "visitor-1");
        // Naming visitor-1 removes the matching card from the kit and marks its row revoked in the
        // database.
        service.onStartJob(job(12, extras));
        assertTrue(ArcBlue.instance.getVcardManager().cards.isEmpty());
        try (Cursor cursor = CardRepository.getInstance(app).getReadableDatabase().rawQuery(
                "SELECT state FROM cards WHERE conf_name = ?", new String[] {"visitor-1"})) {
            assertTrue(cursor.moveToFirst());
            assertEquals(CardRepository.STATE_REVOKED, cursor.getString(0));
        }
    }

    @Test
    public void theServiceVibratesResetsAndKeepsItsLinkAlive() throws InterruptedException {
        ArcBlue arcBlue = ReaderSessionTest.readyKit(app);
        TaptapService service = Robolectric.buildService(TaptapService.class).create().get();
        assertSame(service, TaptapService.getInstance());
        assertSame(arcBlue, service.arcBlue);
        // Action 0 vibrates the phone for 80 ms.
        new ServiceActionTask(service, 0).run();
        assertEquals(80L, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        // Counter and active are set by hand so that action 2 can be seen resetting them to 0 and
        // false.
        service.counter = 3;
        service.active = true;
        new ServiceActionTask(service, 2).run();
        assertEquals(0, service.counter);
        assertFalse(service.active);

        // A disconnected device gets the keep-alive schedule.
        new ServiceActionTask(service, 1).run();
        KeepAliveScheduler keepAlive = service.keepAlive;
        assertNotNull(keepAlive);
        // Scanning is stopped here, so the final wait can pass only if the keep-alive's reconnect
        // starts a new scan.
        service.scanManager.stopScan();
        // Between 3 and 7 minutes the keep-alive reconnects: the owner is active until 10 s later.
        ReaderSessionTest.idle(179_000);
        assertFalse(keepAlive.active);
        // The clock then moves in 1 s steps up to 420 s (7 minutes) and stops as soon as the
        // keep-alive is active; the short sleep lets other threads run between steps.
        for (int s = 180; s <= 420 && !keepAlive.active; s++) {
            ReaderSessionTest.idle(1000);
            Thread.sleep(5);
        }
        assertTrue(keepAlive.active);
        // Ten more seconds end the active period.
        ReaderSessionTest.idle(10_000);
        assertFalse(keepAlive.active);
        // The keep-alive's reconnect (on its own thread) scans again.
        ServerCallsTest.await(() -> service.scanManager.scanning);
    }

    @Test
    public void theUpdateJobSendsTheCardConfiguration() {
        new ArcBlue(app).getVcardManager().cards.add(ReaderSessionTest.card("7", "01", "0004AABBCCDD"));
        List<Runnable> sent = new ArrayList<>();
        // AsyncTasks are collected instead of run, so the test only counts what the job submits.
        ShadowPausedAsyncTask.overrideExecutor(sent::add);
        Robolectric.buildService(UpdationJobService.class).create().get().onStartJob(job(1, new PersistableBundle()));
        // With one card in the kit, exactly one task is submitted.
        assertEquals(1, sent.size());
    }

    @Test
    public void theManifestDeclaresTheServices() throws Exception {
        PackageManager packages = app.getPackageManager();
        // A non-null result shows that TaptapService is declared in the manifest.
        assertNotNull(packages.resolveService(new Intent(app, TaptapService.class), 0));
        for (Class<?> job : new Class<?>[] {VisitorHandlerJobService.class, UpdationJobService.class}) {
            // Each job service must be protected by BIND_JOB_SERVICE, which the system requires
            // before it will bind a JobService.
            assertEquals(Manifest.permission.BIND_JOB_SERVICE, packages.getServiceInfo(new ComponentName(app, job), 0).permission);
        }
    }

    @Test
    public void theLooperThreadRunsWhatIsPostedToIt() throws InterruptedException {
        LooperThread thread = new LooperThread();
        thread.start();
        // The handler is set once the thread has its looper; this waits up to 1 s (100 × 10 ms)
        // for it.
        for (int i = 0; i < 100 && thread.handler == null; i++) Thread.sleep(10);
        CountDownLatch ran = new CountDownLatch(1);
        // A one-element array lets the posted lambda hand back the thread it ran on, since a
        // lambda cannot assign a local variable.
        Thread[] runner = new Thread[1];
        Handler handler = thread.handler;
        handler.post(() -> {
            runner[0] = Thread.currentThread();
            ran.countDown();
        });
        assertTrue(ran.await(2, TimeUnit.SECONDS));
        assertSame(thread, runner[0]);
        // Quitting the looper lets the thread's run method return, so join can finish and the
        // thread is no longer alive.
        handler.getLooper().quit();
        thread.join(2000);
        assertFalse(thread.isAlive());
    }
}
