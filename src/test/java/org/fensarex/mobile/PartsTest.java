/*
 * Unit checks for small parts under Robolectric. NodeHeap is tested as an array min-heap whose
 * nodes carry their own slot index, and ViewOffsetBehavior's layout inside a CoordinatorLayout is
 * checked. IncomingShareTask must report its outcome to both a LiveData and a future completer.
 * The Logger tag builder, PermissionHelper and toJsonObjects are also checked. Each test stands
 * alone; only the application context is shared.
 */
package org.fensarex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Context;
import android.view.View;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.lifecycle.MutableLiveData;
import androidx.work.Operation;

import app.behavior.ViewOffsetBehavior;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import scheduling.HeapNode;
import scheduling.NodeHeap;

@RunWith(RobolectricTestRunner.class)
public class PartsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void heapKeepsMinOrderAndEveryIndexThroughAddAndRemoveFromTheMiddle() {
        NodeHeap heap = new NodeHeap();
        HeapNode[] nodes = new HeapNode[9];
        for (int i = 0; i < nodes.length; i++) {
            // Keys (i*5)%9 for i = 0..8 give 0,5,1,6,2,7,3,8,4: all distinct, inserted out of
            // order so sifting is exercised.
            nodes[i] = new HeapNode((i * 5) % 9);
            heap.add(nodes[i]);
        }
        // With nine nodes, slot 4 has no children (its children would be 9 and 10) but is not the
        // last slot, so removeAt must refill it from the end.
        HeapNode middle = heap.heap[4];
        assertSame(middle, heap.removeAt(middle.index));
        // A node taken out of the heap has its index reset to -1.
        assertEquals(-1, middle.index);
        long last = -1;
        // Each round checks, for every remaining node, that index equals its array slot and that
        // the parent key is not larger, then pops the root. Keys must come out non-decreasing.
        for (int left = 8; left > 0; left--) {
            for (int i = 0; i < left; i++) {
                assertEquals(i, heap.heap[i].index);
                if (i > 0) assertTrue(heap.heap[(i - 1) / 2].key <= heap.heap[i].key);
            }
            HeapNode smallest = heap.removeAt(0);
            assertTrue(smallest.key >= last);
            last = smallest.key;
        }
    }

    @Test
    public void offsetBehaviorLaysOutItsChildAndKeepsItThere() {
        CoordinatorLayout parent = new CoordinatorLayout(context);
        View child = new View(context);
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(50, 40);
        params.leftMargin = 7;
        params.topMargin = 9;
        // Even with the behavior attached, the child must still land at its margins (7, 9) and
        // keep its 50-pixel width.
        params.setBehavior(new ViewOffsetBehavior() {});
        parent.addView(child, params);
        // An exact 200x200 measure and layout, so the child's position depends only on its
        // margins.
        parent.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        parent.layout(0, 0, 200, 200);
        assertEquals(7, child.getLeft());
        assertEquals(9, child.getTop());
        assertEquals(50, child.getWidth());
    }

    @Test
    public void operationTaskReportsSuccessAndFailureToItsLiveDataAndFuture() throws Exception {
        // Runs both outcomes: a body that returns Unit and one that throws.
        for (boolean fails : new boolean[] {false, true}) {
            MutableLiveData<Operation.State> state = new MutableLiveData<>();
            ListenableFuture<Operation.State.SUCCESS> future = CallbackToFutureAdapter.getFuture(completer -> {
                // The task runs synchronously inside the adapter's attach callback, so the
                // completer is set before getFuture returns.
                new IncomingShareTask(null, "op", () -> {
                    if (fails) throw new IllegalStateException("boom");
                    return kotlin.Unit.INSTANCE;
                }, state, completer).run();
                // The returned string only labels the adapter future.
                return "op";
            });
            // Drains the main looper so anything the task posted there has run before state is
            // read.
            ShadowLooper.idleMainLooper();
            if (fails) {
                assertTrue(state.getValue() instanceof Operation.State.FAILURE);
                try {
                    future.get();
                    throw new AssertionError("the failure did not reach the future");
                } catch (ExecutionException expected) {
                    // The exception thrown by the body becomes the future's cause, with its
                    // message unchanged.
                    assertEquals("boom", expected.getCause().getMessage());
                }
            } else {
                assertSame(Operation.SUCCESS, state.getValue());
                assertSame(Operation.SUCCESS, future.get());
            }
        }
    }

    @Test
    public void smallHelpersDoWhatTheirCallersRelyOn() throws Exception {
        // With no parts the tag is just "Tauri"; parts are appended with "/" separators.
        assertEquals("Tauri", Logger.Companion.buildTag());
        assertEquals("Tauri/A/B", Logger.Companion.buildTag("A", "B"));
        // An empty permission array counts as granted, while CAMERA is not granted in
        // Robolectric's default app.
        assertTrue(PermissionHelper.hasPermissions(context, new String[0]));
        assertFalse(PermissionHelper.hasPermissions(context, new String[] {Manifest.permission.CAMERA}));
        List<?> objects = CollectiveStorageKt.toJsonObjects(new JSONArray("[{\"a\":1},{\"a\":2}]"));
        assertEquals(2, objects.size());
        // A null array gives an empty list rather than an exception.
        assertTrue(CollectiveStorageKt.toJsonObjects(null).isEmpty());
    }
}
