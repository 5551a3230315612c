/*
 * Runs one of many small jobs chosen by the integer kind. Each job casts target and arg to the
 * types it needs, then calls into Bluetooth scan or GATT code, background fetch, RxJava,
 * coroutines, a concurrent cache, process streams, EventBus or a JUnit runner. The three fields
 * are set once in a constructor, so the caller fixes the job when building the object and later
 * hands it to a thread or executor that calls run. As a Poster, enqueue feeds the kind-19 job: it
 * queues a pending post, then submits this same object to the EventBus executor, and each run
 * delivers one post.
 */
package com.evrivo.developmentkit;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import com.facebook.react.bridge.ReactContext;
import com.transistorsoft.rnbackgroundfetch.HeadlessTask;
import com.transistorsoft.tsbackgroundfetch.BackgroundFetch;
import com.brivono.fs.trframework.GattConnectionManager;
import com.brivono.fs.trframework.Task;
import com.brivono.fs.trframework.TaskRunner;

import fetch.BackgroundFetchAction;

import groovy.lang.GroovyRuntimeException;

import headless.HeadlessStartListener;

import io.reactivex.CompletableObserver;
import io.reactivex.MaybeObserver;
import io.reactivex.MaybeSource;
import io.reactivex.SingleObserver;
import io.reactivex.internal.operators.flowable.w7_2;
import io.reactivex.internal.schedulers.ExecutorScheduler;
import io.reactivex.processors.UnicastProcessor;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.List;
import java.util.Objects;

import kotlin.Unit;

import kotlinx.coroutines.CancellableContinuation;
import kotlinx.coroutines.CoroutineDispatcher;

import listeners.Listener;
import listeners.ListenerRegistration;

import observers.SingleObserverHolder;

import org.apache.groovy.util.concurrent.concurrentlinkedhashmap.ConcurrentLinkedHashMap;
import org.apache.groovy.util.concurrent.concurrentlinkedhashmap.LinkedDeque;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.PendingPost;
import org.greenrobot.eventbus.PendingPostQueue;
import org.greenrobot.eventbus.Poster;
import org.greenrobot.eventbus.Subscription;
import org.junit.internal.runners.JUnit4ClassRunner;
import org.junit.runner.notification.RunNotifier;

import tasks.QueuedTask;

/**
 * Runnable that performs one of several small actions, selected by {@code kind},
 * on {@code target} with {@code arg}.
 */
public final class ActionTask implements Runnable, Poster {
    /**
     * Selects the branch in run; any value without its own case falls through to the JUnit branch.
     */
    public final int kind;
    /**
     * Receiver of the job; its expected type depends on kind and is only checked by the cast
     * inside run.
     */
    public final Object target;
    /**
     * Payload for the job; for kind 19 it is the PendingPostQueue shared by enqueue and run, and
     * for kind 17 the buffered input stream.
     */
    public final Object arg;

    @Override
    public final void run() {
        // Every case ends by returning or throwing, so no branch falls through into the next.
        switch (this.kind) {
            case 0:
                ScanResultCallback scanResultCallback = (ScanResultCallback) target;
                // Holds the scan manager's lock while the scan record is handled, so this work is
                // serialized with any other code that locks the same object.
                synchronized (((BleScanManager) scanResultCallback.scanManager).lock) {
                    ScanResult scanResult = (ScanResult) arg;
                    BleScanManager.handleScanRecord((BleScanManager) scanResultCallback.scanManager,
                            scanResult.getDevice(), scanResult.getRssi(),
                            scanResult.getScanRecord().getBytes());
                    return;
                }

            case 1:
                HeadlessStartListener listener = (HeadlessStartListener) target;
                HeadlessTask.invokeStartTask(listener.headlessTask, (ReactContext) arg, listener.taskConfig);
                return;

            case 2:
                com.transistorsoft.tsbackgroundfetch.b_2 fetchTask = (com.transistorsoft.tsbackgroundfetch.b_2) target;
                fetchTask.callback.onLoad((List) arg);
                return;

            case 3:
                Context context = (Context) arg;
                // Uses the application context rather than the passed context to get the
                // BackgroundFetch instance.
                BackgroundFetch backgroundFetch = BackgroundFetch.getInstance(context.getApplicationContext());
                BackgroundFetchAction fetchAction = new BackgroundFetchAction(backgroundFetch, 20);
                Context fetchContext = backgroundFetch.mContext;
                // Hands the new fetch work to the BackgroundFetch thread pool, so this run returns
                // without waiting for it.
                BackgroundFetch.getThreadPool().execute(
                        new com.transistorsoft.tsbackgroundfetch.b_2(fetchContext, fetchAction));
                return;

            case 4:
                GattConnectionManager gattConnectionManager = (GattConnectionManager) target;
                BluetoothGatt bluetoothGatt = gattConnectionManager.gatt;
                BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) arg;

                // Without an open GATT connection the read cannot start, so the failure is
                // reported through the same onCharacteristicRead path a finished read would use.
                if (bluetoothGatt == null) {
                    GattConnectionManager.onCharacteristicRead(gattConnectionManager, characteristic,
                            gatt.GattStep.notConnected());
                    return;
                }
                Objects.toString(characteristic.getUuid());
                // readCharacteristic only starts the read; a false return means it was not started
                // and is reported at once as failed, while a true return reports nothing here.
                if (!gattConnectionManager.gatt.readCharacteristic(characteristic)) {
                    GattConnectionManager.onCharacteristicRead(gattConnectionManager, characteristic,
                            gatt.GattStep.failed("readCharacteristic"));
                    return;
                }
                return;

            case 5:
                GattConnectionManager gattConnectionManager2 = (GattConnectionManager) target;
                gattConnectionManager2.getClass();
                try {
                    BluetoothGatt bluetoothGatt2 = gattConnectionManager2.gatt;
                    if (bluetoothGatt2 != null) {
                        // Asks for connection priority 1 before the queued task starts; if no
                        // connection exists this step is skipped.
                        bluetoothGatt2.requestConnectionPriority(1);
                    }
                } catch (Exception ignored) {
                }
                QueuedTask queuedTask = (QueuedTask) arg;
                // A null queued task leaves nothing to start; otherwise TaskRunner.start is
                // called, and any exception it throws ends the job without reaching the caller.
                if (queuedTask != null) {
                    try {
                        TaskRunner.start((Task) queuedTask.task);
                        return;
                    } catch (Exception ignored) {
                        return;
                    }
                }
                return;

            case 6:
                ((io.reactivex.internal.operators.flowable.h1_2) target).downstream.onNext(arg);
                return;

            case 7:
                ((w7_2) target).complete((UnicastProcessor) arg);
                return;

            case 8:
                ((MaybeSource) target).subscribe((MaybeObserver) arg);
                return;

            case 9:
                ((SingleObserver) ((SingleObserverHolder) target).downstream).onError((Throwable) arg);
                return;

            case 10:
                ((SingleObserver) ((SingleObserverHolder) target).downstream).onSuccess(arg);
                return;

            case 11:
                io.reactivex.internal.schedulers.f_2 delayed = (io.reactivex.internal.schedulers.f_2) arg;
                // Schedules the delayed work directly on the executor scheduler and stores the
                // returned handle in the delayed item's direct holder through replace.
                delayed.direct.replace(((ExecutorScheduler) target).scheduleDirect(delayed));
                return;

            case 12:
                Runnable action = (Runnable) target;
                // The finally block makes onComplete run even when the action throws; the
                // exception still propagates out of run afterwards.
                try {
                    action.run();
                } finally {
                    ((CompletableObserver) arg).onComplete();
                }
                return;

            case 13:
                ((io.reactivex.internal.schedulers.w_2) arg).disposed = true;
                ((io.reactivex.internal.schedulers.x_2) target).queue.remove((io.reactivex.internal.schedulers.w_2) arg);
                return;

            case 14:
                ListenerRegistration registration = (ListenerRegistration) target;
                // Removes the listener from the registry that this registration belongs to.
                registration.registry.listeners.remove((Listener) arg);
                return;

            case 15:
                CancellableContinuation cancellableContinuation = (CancellableContinuation) target;
                // Resumes the continuation with Unit via resumeUndispatched, passing the
                // dispatcher as its first argument.
                cancellableContinuation.resumeUndispatched((CoroutineDispatcher) arg, Unit.INSTANCE);
                return;

            case 16:
                ConcurrentLinkedHashMap concurrentLinkedHashMap = (ConcurrentLinkedHashMap) target;
                ConcurrentLinkedHashMap.Node node = (ConcurrentLinkedHashMap.Node) arg;
                LinkedDeque deque = concurrentLinkedHashMap.evictionDeque;
                // The node is unlinked only when it is in this deque; makeDead is called on it
                // either way.
                if (deque.contains(node)) {
                    deque.unlink(node);
                }
                concurrentLinkedHashMap.makeDead(node);
                return;

            case 17:
                // Copies the stream in chunks of up to 8192 bytes until read returns -1 at end of
                // stream.
                byte[] buffer = new byte[8192];
                try {
                    while (true) {
                        int length = ((InputStream) arg).read(buffer);
                        if (length == -1)
                            return;
                        // With a null target the stream is still read to its end, and the data is
                        // discarded.
                        if (target != null)
                            ((OutputStream) target).write(buffer, 0, length);
                    }
                } catch (IOException e) {
                    // Wraps the IOException in an unchecked GroovyRuntimeException, because run
                    // cannot throw checked exceptions.
                    throw new GroovyRuntimeException("exception while dumping process stream", e);
                }

            case 18:
                Appendable appendable = (Appendable) target;
                // Reads with the platform default charset, one line at a time.
                BufferedReader reader = new BufferedReader(new InputStreamReader((InputStream) arg));
                try {
                    while (true) {
                        String line = reader.readLine();
                        if (line == null)
                            return;
                        // readLine strips line endings, so each line is appended with a single
                        // "\n", whatever ending the input used. With a null appendable the stream
                        // is still read to its end.
                        if (appendable != null) {
                            appendable.append(line);
                            appendable.append("\n");
                        }
                    }
                } catch (IOException e) {
                    throw new GroovyRuntimeException("exception while reading process stream", e);
                }

            case 19:
                PendingPostQueue queue = (PendingPostQueue) arg;
                // Takes exactly one post per run; enqueue submits one run per queued post, so the
                // counts normally match.
                PendingPost pendingPost = queue.poll();
                if (pendingPost != null) {
                    ((EventBus) target).invokeSubscriber(pendingPost);
                    return;
                } else {
                    // An empty queue at this point means run was called without a matching
                    // enqueue.
                    throw new IllegalStateException("No pending post available");
                }

            default:
                JUnit4ClassRunner jUnit4ClassRunner = (JUnit4ClassRunner) target;
                // Any kind outside 0 to 19 runs the JUnit class runner's methods with arg as the
                // notifier.
                jUnit4ClassRunner.runMethods((RunNotifier) arg);
        }
    }

    @Override
    public final void enqueue(Subscription subscription, Object event) {
        // Casts arg and target as the kind-19 constructor sets them; on an instance built for
        // another kind these casts fail.
        PendingPost pendingPost = PendingPost.obtainPendingPost(subscription, event);
        ((PendingPostQueue) this.arg).enqueue(pendingPost);
        ((EventBus) this.target).executorService.execute(this);
    }

    /**
     * General constructor; the caller must pass target and arg of the types the chosen kind's
     * branch casts to.
     */
    public ActionTask(Object target, Object arg, int kind) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
    }

    /**
     * Same as the three-argument constructor but with arg first; the fourth parameter is not
     * stored.
     */
    public ActionTask(Object arg, Object target, int kind, int variant) {
        this.kind = kind;
        this.arg = arg;
        this.target = target;
    }

    /**
     * Builds the EventBus poster: kind 19 with a fresh queue that enqueue fills and run drains.
     */
    public ActionTask(EventBus eventBus) {
        this.kind = 19;
        this.target = eventBus;
        arg = new PendingPostQueue();
    }

    /**
     * Builds the stream-copy job: kind 17, reading from the wrapped input and writing to
     * outputStream, which may be null to only drain the input.
     */
    public ActionTask(InputStream inputStream, OutputStream outputStream) {
        this.kind = 17;
        this.arg = new BufferedInputStream(inputStream);
        this.target = outputStream;
    }
}
