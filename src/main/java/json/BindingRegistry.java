/*
 * Packs several unrelated roles into one class, and kind picks which one the four Object fields
 * serve. Kind 0 is a Gson ObjectConstructor that creates instances through an UnsafeAllocator.
 * Kind 5 is a labelled value shown by toString. Kinds 6 and 7 hold four Argon2Block or X25519Field
 * values, and permuteBlock works on the block in handler. combineResults runs two SeedWorker
 * threads and joins their buffers. Any kind other than 0, 2, 3, 5, 6 and 7 is an activity
 * registry: activities may only be touched on the main thread, and applyAll looks up binding specs
 * per activity class and turns them into ViewBinding objects held in bindingSet.
 */
package json;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import binding.BindingSpec;
import binding.ViewBinding;

import com.google.gson.internal.ConstructorConstructor;
import com.google.gson.internal.ObjectConstructor;
import com.google.gson.internal.UnsafeAllocator;
import com.evrivo.developmentkit.SeedWorker;
import com.evrivo.developmentkit.Util;
import com.brivono.fs.trframework.MathUtil;

import crypto.Argon2Block;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.bouncycastle.math.ec.rfc7748.X25519Field;

import task.ReconnectTask;

/**
 * Object that plays one of several roles, selected by {@code kind}; the role decides what the
 * general purpose fields hold.
 */
public final class BindingRegistry implements ObjectConstructor {
    public int kind;
    public Object activities;
    public Object handler;
    public Object bindings;
    public Object bindingSet;

    /**
     * Builds the kind 7 holder, whose four fields each get an X25519Field.create() value.
     */
    public BindingRegistry(MathUtil mathUtil) {
        this(7);
    }

    /**
     * Builds the kind 6 holder, whose four fields each get a new Argon2Block.
     */
    public BindingRegistry(Object owner) {
        this(6);
    }

    /**
     * Kinds 2 and 3 fill only activities, with 32 zero bytes, and leave handler, bindings and
     * bindingSet null until combineResults fills them. Any kind other than 2, 3, 6 and 7 gets the
     * registry state: an activity set, a Handler on the main looper, the spec map and the binding
     * set.
     */
    public BindingRegistry(int kind) {
        this.kind = kind;
        if (kind != 2) {
            if (kind != 3) {
                if (kind != 6) {
                    if (kind != 7) {
                        activities = new HashSet<>();
                        handler = new Handler(Looper.getMainLooper());
                        bindings = new HashMap<>();
                        bindingSet = new HashSet<>();
                        return;
                    }
                    activities = X25519Field.create();
                    handler = X25519Field.create();
                    bindings = X25519Field.create();
                    bindingSet = X25519Field.create();
                    return;
                }
                activities = new Argon2Block();
                handler = new Argon2Block();
                bindings = new Argon2Block();
                bindingSet = new Argon2Block();
                return;
            }
            activities = new byte[32];
            return;
        }
        activities = new byte[32];
    }

    /**
     * Kind 0 state, read by construct(): activities holds the allocator, handler the class to
     * instantiate, bindings the type named in the error message, and bindingSet the
     * ConstructorConstructor.
     */
    public BindingRegistry(ConstructorConstructor constructorConstructor, Class rawType, Type type) {
        kind = 0;
        bindingSet = constructorConstructor;
        handler = rawType;
        bindings = type;
        activities = UnsafeAllocator.create();
    }

    /**
     * Only reorders the arguments for the kind 5 constructor below.
     */
    public BindingRegistry(Object value, String parentName, String childName, String refId) {
        this(parentName, childName, refId, value);
    }

    public BindingRegistry(String parentName, String childName, String refId, Object value) {
        kind = 5;
        this.activities = value;
        this.handler = parentName;
        this.bindings = childName;
        this.bindingSet = refId;
    }

    /**
     * Each call counts down the latch that combineResults stores in handler, so it must come after
     * combineResults has set that latch. The two branches do the same thing.
     */
    public final void onTaskFinished(int status, byte[] data) {
        switch (kind) {
            case 2:
                ((CountDownLatch) handler).countDown();
                return;
            default:
                ((CountDownLatch) handler).countDown();
                return;
        }
    }

    /**
     * Waits until both tasks have reported. An interrupt does not cut the wait short: it is kept
     * for the caller.
     */
    private static void awaitBoth(CountDownLatch done) {
        boolean interrupted = false;
        // After an interrupt, await has returned by exception while the count is still above zero,
        // so the loop waits again instead of returning early.
        while (done.getCount() > 0) {
            try {
                done.await();
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        // Restores the interrupt flag that the caught exception cleared, so callers can still see
        // it.
        if (interrupted) Thread.currentThread().interrupt();
    }

    /** Runs two tasks in parallel and joins the first 8 bytes of each result into 16 bytes. */
    public final byte[] combineResults(Context context) {
        switch (kind) {
            case 2:
                {
                    byte[] result;
                    // With no context, no threads start and no fields change, and 16 zero bytes
                    // come back.
                    if (context == null) {
                        result = new byte[16];
                    } else {
                        // Two counts, one per worker. Kind 2 uses workers 0 and 1.
                        handler = new CountDownLatch(2);
                        bindings = new SeedWorker(0);
                        this.bindingSet = new SeedWorker(1);
                        // The static field is set before the thread starts, so the thread sees
                        // this registry in it.
                        SeedWorker.firstRegistry = this;
                        new Thread((SeedWorker) bindings).start();
                        SeedWorker.secondRegistry = this;
                        new Thread((SeedWorker) this.bindingSet).start();
                        awaitBoth((CountDownLatch) handler);
                        // If the first worker's buffer starts with bytes a0..a7 and the second's
                        // with b0..b7, the result is a0..a7 followed by b0..b7. activities keeps
                        // the joined array.
                        byte[] combined = Util.concat(Util.copyRange(0, 8, ((SeedWorker) bindings).buffer),
                                Util.copyRange(0, 8, ((SeedWorker) this.bindingSet).buffer));
                        activities = combined;
                        result = Util.copyRange(0, 16, combined);
                    }
                    return result;
                }
            default:
                {
                    byte[] result;
                    if (context == null) {
                        result = new byte[16];
                    } else {
                        // Every kind other than 2 runs the same steps with workers 2 and 3 and the
                        // other two static fields.
                        handler = new CountDownLatch(2);
                        bindings = new SeedWorker(2);
                        this.bindingSet = new SeedWorker(3);
                        SeedWorker.thirdRegistry = this;
                        new Thread((SeedWorker) bindings).start();
                        SeedWorker.defaultRegistry = this;
                        new Thread((SeedWorker) this.bindingSet).start();
                        awaitBoth((CountDownLatch) handler);
                        byte[] combined = Util.concat(Util.copyRange(0, 8, ((SeedWorker) bindings).buffer),
                                Util.copyRange(0, 8, ((SeedWorker) this.bindingSet).buffer));
                        activities = combined;
                        result = Util.copyRange(0, 16, combined);
                    }
                    return result;
                }
        }
    }

    /**
     * Throws off the main thread. activities must be the Set built by the registry branch of the
     * constructor.
     */
    public final void add(Object activity) {
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            throw new RuntimeException("Can't add an activity when not on the UI thread");
        }
        ((Set) activities).add(activity);
    }

    /**
     * Only valid for kind 0. The instance of the class in handler is allocated without running any
     * of its constructors, and any failure is wrapped in a RuntimeException that names the type in
     * bindings.
     */
    @Override
    public final Object construct() {
        try {
            return ((UnsafeAllocator) activities).newInstance((Class) handler);
        } catch (Exception e) {
            throw new RuntimeException("Unable to invoke no-args constructor for " + (Type) bindings
                    + ". Registering an InstanceCreator with Gson for this type may fix this problem.", e);
        }
    }

    /** Applies the round function to every row of the block, then to every column pair. */
    public final void permuteBlock() {
        int column = 0;
        // Row r covers the 16 consecutive indices from 16r, so row 2 covers 32..47.
        for (int row = 0; row < 8; row++) {
            int base = row * 16;
            Argon2Block.roundFunction((Argon2Block) handler, base, base + 1, base + 2, base + 3, base + 4,
                    base + 5, base + 6, base + 7, base + 8, base + 9, base + 10, base + 11, base + 12, base + 13,
                    base + 14, base + 15);
        }
        // Column c takes the pair 2c and 2c+1 from each of the 8 rows, 16 apart. Column 1
        // therefore covers 2, 3, 18, 19, 34, 35 and so on up to 114 and 115.
        for (; column < 8; column++) {
            int base = column * 2;
            Argon2Block.roundFunction((Argon2Block) handler, base, base + 1, base + 16, base + 17,
                    base + 32, base + 33, base + 48, base + 49, base + 64, base + 65, base + 80, base + 81,
                    base + 96, base + 97, base + 112, base + 113);
        }
    }

    /**
     * Holds the bindingSet lock for the whole list, so another thread never sees a list half
     * added. Each ViewBinding gets the main-thread handler.
     */
    public final void applyBindings(View rootView, List specs) {
        synchronized (bindingSet) {
            int size = specs.size();
            for (int i = 0; i < size; i++) {
                BindingSpec spec = (BindingSpec) specs.get(i);
                ViewBinding binding = new ViewBinding(rootView, spec, (Handler) handler);
                ((Set) bindingSet).add(binding);
            }
        }
    }

    public final void applyOnUiThread() {
        // Runs applyAll at once on the handler's looper thread. Any other thread posts a
        // ReconnectTask with code 8 to that handler instead.
        if (Thread.currentThread() == ((Handler) handler).getLooper().getThread()) {
            applyAll();
        } else {
            ((Handler) handler).post(new ReconnectTask(this, 8));
        }
    }

    /** Applies the specs registered for each activity's class, and those registered for all. */
    public final void applyAll() {
        // getActivities throws off the main thread, so applyAll must run there.
        for (Activity activity : (Set<Activity>) getActivities()) {
            String canonicalName = activity.getClass().getCanonicalName();
            View rootView = activity.getWindow().getDecorView().getRootView();
            List specs;
            List commonSpecs;
            // The map lock is held only for the two lookups. The null key holds the specs for
            // every activity, and they are applied after the class's own specs.
            synchronized (bindings) {
                specs = (List) ((Map) bindings).get(canonicalName);
                commonSpecs = (List) ((Map) bindings).get(null);
            }
            // An activity class with no canonical name, such as an anonymous or local class, looks
            // up the null key in both lookups, so it gets the common list in both steps.
            if (specs != null) {
                applyBindings(rootView, specs);
            }
            if (commonSpecs != null) {
                applyBindings(rootView, commonSpecs);
            }
        }
    }

    public final Set getActivities() {
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            throw new RuntimeException("Can't remove an activity when not on the UI thread");
        }
        // Callers get a read-only view of the live set. add and remove still change what it shows.
        return Collections.unmodifiableSet((Set) activities);
    }

    /**
     * Main thread only, like add.
     */
    public final void remove(Object activity) {
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            throw new RuntimeException("Can't remove an activity when not on the UI thread");
        }
        ((Set) activities).remove(activity);
    }

    @Override
    public final String toString() {
        switch (kind) {
            // Kind 5 prints the three names stored by its constructor, for example "[parentName=a,
            // childName=b, refId=c]".
            case 5:
                return "[parentName=" + (String) handler
                        + ", childName=" + (String) bindings + ", refId=" + (String) bindingSet + "]";
            default:
                return super.toString();
        }
    }
}
