/*
 * Drives a row expand or collapse effect on a recycler view with an Android Animation that never
 * transforms the view itself. Each frame stores the interpolated time and forces the adapter to
 * rebind, and rows then ask getRowProgress how far along they are, based on their position in the
 * rows list and on the direction flag. Finish callbacks are queued and, when the animation ends
 * without being cancelled, posted to the model through the adapter. The constructor raises a
 * static speed-optimization flag on TableRowCellContainerLayout, and the end listener always
 * lowers it again.
 */
package app.partitioned;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import atws.shared.ui.component.TableRowCellContainerLayout;
import atws.shared.ui.PageAnimationListener;
import atws.shared.ui.table.FixedColumnTableModelAdapter;
import atws.shared.ui.table.OneWayScrollPaceableRecyclerView;

import control.ConnectionController;

import java.util.ArrayList;
import java.util.List;

import utils.Logger2;

public class PartitionRowsAnimation extends Animation {

    public final String name;

    /**
     * Last value passed to applyTransformation; getRowProgress reads it on every rebind.
     */
    public float interpolatedTime;

    /**
     * Counts applyTransformation calls; it is logged only when the animation ends.
     */
    public int frameCount;

    public final OneWayScrollPaceableRecyclerView recyclerView;

    /**
     * Set by cancel() so the end listener skips the finish callbacks.
     */
    public boolean cancelled;

    /**
     * Direction read on every getRowProgress call; it starts false, which means collapsing, until
     * expand() is called.
     */
    public boolean expanding;

    /**
     * Row order matters, because a row's index here decides when it reaches full progress.
     */
    public List<PartitionRow> rows = new ArrayList<PartitionRow>();

    /**
     * Computed once in the constructor from the view height at that moment.
     */
    public final int visibleRowCount;

    /**
     * Created lazily by addFinishCallback and set back to null once the callbacks have run.
     */
    public List<Runnable> pendingCallbacks;

    /** Replaces defaultFrames when not null */
    public static Integer framesOverride;

    /** Value used when framesOverride is not set */
    public static int defaultFrames = 20;

    /**
     * Leaves the Transformation untouched. It refreshes the adapter so each bound row recomputes
     * its progress, which means the adapter must already be set when the animation starts.
     */
    @Override
    public void applyTransformation(float interpolatedTime, Transformation t) {
        this.interpolatedTime = interpolatedTime;
        if (ConnectionController.isExtLogEnabled()) {
            Logger2.log("CymeRexRowsAnimation.applyTransformation() interpolatedTime=" + interpolatedTime);
        }
        recyclerView.getAdapter().notifyDataSetChanged();
        frameCount++;
    }

    /**
     * Returns false because the animation only drives rebinding and never moves, scales or rotates
     * the view.
     */
    @Override
    public boolean willChangeTransformationMatrix() {
        return false;
    }

    @Override
    public void cancel() {
        Logger2.log("cancel() animation on " + this);
        // Set before super.cancel() so that, if the platform fires the end listener during the
        // cancel, the listener already sees the flag.
        cancelled = true;
        super.cancel();
    }

    /**
     * Add a callback to run when the animation finishes
     */
    public void addFinishCallback(Runnable runnable) {
        if (pendingCallbacks == null)
            pendingCallbacks = new ArrayList<Runnable>();
        pendingCallbacks.add(runnable);
    }

    /**
     * Gives the row a back-reference to this animation; the append order becomes the row's index
     * in getRowProgress.
     */
    public void addRow(PartitionRow row) {
        row.setAnimation(this);
        rows.add(row);
    }

    public PartitionRow getFirstRow() {
        return rows.isEmpty() ? null : rows.get(0);
    }

    public boolean hasRows() {
        return !rows.isEmpty();
    }

    /**
     * Splits overall progress across rows in order, one after another. With 4 rows, expanding and
     * time 0.6, the factor is 2.4: rows 0 and 1 return 1, row 2 returns 0.4, and row 3 returns
     * -0.6. When collapsing, time 0.6 becomes progress 0.4.
     */
    public float getRowProgress(PartitionRow row) {
        float progress = getInterpolatedTime();
        if (!expanding) {
            progress = 1f - progress;
        }
        int rowIndex = rows.indexOf(row);
        if (rowIndex != -1) {
            float expansionFactor = progress * rows.size();
            if (rowIndex + 1 <= expansionFactor) {
                return 1f;
            } else {
                return expansionFactor - rowIndex;
            }
        } else {
            // A row that was never added snaps to its end state: 1 when expanding, 0 when
            // collapsing.
            Logger2.err("row not found in animation: " + row);
            return (expanding ? 1f : 0f);
        }
    }

    public boolean isExpanding() {
        return expanding;
    }

    public int getVisibleRowCount() {
        return visibleRowCount;
    }

    /**
     * Duration is fixed at 500 ms; the listener and the static flag are set here, before the
     * animation can start.
     */
    public PartitionRowsAnimation(String name, OneWayScrollPaceableRecyclerView recyclerView) {
        this.name = name;
        this.recyclerView = recyclerView;
        setDuration(500);
        setAnimationListener(new PageAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // A cancelled animation keeps its callbacks pending and leaves the view's
                // animation reference in place.
                if (cancelled) {
                    Logger2.log(" runFinishCallbacks is ignored on " + this);
                } else {
                    runFinishCallbacks();
                    recyclerView.setAnimation(null);
                }
                // Runs in both branches, so the flag raised in the constructor is always cleared
                // when the animation ends.
                TableRowCellContainerLayout.platformAnimationSpeedOptimization = false;
                if (ConnectionController.isExtLogEnabled()) {
                    Logger2.log("CymeRexRowsAnimation.finished in " + frameCount + " frames");
                }
            }
        });
        TableRowCellContainerLayout.platformAnimationSpeedOptimization = true;
        // Integer arithmetic evaluated left to right. A height of 800 with 20 frames gives
        // 800/20=40, then 40*7=280, then 280/5=56. A view not yet laid out (height 0) gives 0, and
        // a frame count of 0 would throw ArithmeticException.
        visibleRowCount = (recyclerView.getHeight() / (getFrameCountOrDefault())) * 7 / 5;
    }

    /** @return frames override or default value if it is not set */
    public static int getFrameCountOrDefault() {
        // framesOverride, when set, wins over defaultFrames; both are static, so the choice
        // applies to every instance created afterwards.
        return framesOverride == null ? defaultFrames : framesOverride;
    }

    public void notifyRowsRemoved(int idx, int count) {
        recyclerView.onRowsRemoved(idx, count);
    }

    public void invalidateRecyclerView() {
        recyclerView.postInvalidate();
    }

    public float getInterpolatedTime() {
        return interpolatedTime;
    }

    public String getName() {
        return name;
    }

    public int getRowCount() {
        return rows.size();
    }

    /**
     * Does nothing when no callback was added. The cast requires the adapter to be a
     * FixedColumnTableModelAdapter. The callbacks run later, on whatever postToModel schedules,
     * not inside this call.
     */
    public void runFinishCallbacks() {
        if (pendingCallbacks != null) {
            final FixedColumnTableModelAdapter adapter = (FixedColumnTableModelAdapter) recyclerView.getAdapter();
            adapter.postToModel(new Runnable() {
                @Override
                public void run() {
                    // Skips null entries. Runs whatever the list holds at execution time, so
                    // callbacks added after posting but before this runs are included.
                    for (Runnable runnable : pendingCallbacks) {
                        if (runnable != null)
                            runnable.run();
                    }
                    pendingCallbacks = null;
                }
            });
        }
    }

    /**
     * Only flips the direction; the next frame's rebind picks it up, so it can be called before or
     * during the run.
     */
    public void collapse() {
        expanding = false;
    }

    public void expand() {
        expanding = true;
    }
}
