/*
 * Reorders the app list of a ControlAppAdapter by drag in an ItemTouchHelper. Dragging is allowed
 * in all four directions and swiping is turned off. Each move step rearranges the adapter's list
 * in place, notifies the adapter and calls onSwap; releasing the item calls onSortFinish. When a
 * drag starts, the dragged item grows to 1.2x, and on release it shrinks back. mMoveView carries
 * the dragged view from onSelectedChanged to clearView and to the end-animation listener.
 * Long-press dragging stays off until setLongPressDragEnabled(true) is called.
 */
package com.jalvalin.graybox.ui;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.jalvalin.graybox.app.App;
import com.jalvalin.graybox.application.Dbg;
import com.jalvalin.graybox.toolkit.CollectionTk;

import java.util.Collections;

public class MyItemTouchHelperCallback extends ItemTouchHelper.Callback {
    private Context mContext;
    private final ControlAppAdapter mAdapter;
    private int mDragDirs;//拖拽方向
    private int mSwipeDirs;//滑动方向

    private OnItemSortListener onItemSortListener;

    private View mMoveView;
    private ScaleAnimation startAnim;
    private ScaleAnimation endAnim;

    private boolean mLongPressDragEnabled;

    public MyItemTouchHelperCallback(Context context, ControlAppAdapter adapter){
        this.mAdapter=adapter;
        this.mContext=context;
        mDragDirs=ItemTouchHelper.UP|ItemTouchHelper.DOWN|ItemTouchHelper.LEFT|ItemTouchHelper.RIGHT;
        // Zero swipe directions turns swiping off, so ItemTouchHelper should never call onSwiped.
        mSwipeDirs=0;
        // Scales from 1 to 1.2 about the view's centre over 150 ms. Fill-after keeps the item
        // enlarged until endAnim replaces this animation.
        this.startAnim=new ScaleAnimation(1,1.2f,1,1.2f, ScaleAnimation.RELATIVE_TO_SELF,0.5f,ScaleAnimation.RELATIVE_TO_SELF,0.5f);
        startAnim.setFillAfter(true);
        startAnim.setDuration(150);
        this.endAnim=new ScaleAnimation(1.2f,1,1.2f,1, ScaleAnimation.RELATIVE_TO_SELF,0.5f,ScaleAnimation.RELATIVE_TO_SELF,0.5f);
        endAnim.setFillAfter(true);
        endAnim.setDuration(150);
        endAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Clearing the finished shrink removes the fill-after transform, so the view
                // returns to its normal drawing. mMoveView is never reset and keeps pointing at
                // the last dragged view.
                if(mMoveView!=null)
                    mMoveView.clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }


    @Override
    public long getAnimationDuration(@NonNull RecyclerView recyclerView, int animationType, float animateDx, float animateDy) {
        return super.getAnimationDuration(recyclerView, animationType, animateDx, animateDy);
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        return makeMovementFlags(mDragDirs,mSwipeDirs);
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {

    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        int fromPosition=viewHolder.getAdapterPosition();
        int toPosition=target.getAdapterPosition();
        Dbg.print("onMove",fromPosition,toPosition);

        // With fewer than two items the list is left unchanged, but the move is still reported
        // below.
        int count=CollectionTk.sizeof(mAdapter.getApps());
        if(count>=2){
            if(count==2) {
                Collections.swap(mAdapter.getApps(), fromPosition, toPosition);
            }else if(fromPosition<toPosition){
                // Adjacent moves are plain swaps. Longer moves rotate the range so the result
                // matches a remove-then-insert, which is what notifyItemMoved means.
                if((toPosition-fromPosition)==1)
                    Collections.swap(mAdapter.getApps(),fromPosition,toPosition);
                else {
                    // Items from+1..to each shift back one slot, then the moved item lands at to.
                    // For example [A,B,C,D] moved from 0 to 3 becomes [B,C,D,A].
                    App oldApp=mAdapter.getApps().get(fromPosition);
                    for(int i=fromPosition;i<toPosition;i++){
                        mAdapter.getApps().set(i,mAdapter.getApps().get(i+1));
                    }
                    mAdapter.getApps().set(toPosition,oldApp);
                }
            }else if(fromPosition>toPosition){
                if((fromPosition-toPosition)==1)
                    Collections.swap(mAdapter.getApps(),fromPosition,toPosition);
                else {
                    // Items to..from-1 each shift forward one slot, then the moved item lands at
                    // to. For example [A,B,C,D] moved from 3 to 0 becomes [D,A,B,C].
                    App oldApp=mAdapter.getApps().get(fromPosition);
                    for(int i=fromPosition;i>toPosition;i--){
                        mAdapter.getApps().set(i,mAdapter.getApps().get(i-1));
                    }
                    mAdapter.getApps().set(toPosition,oldApp);
                }
            }
        }
        mAdapter.notifyItemMoved(fromPosition,toPosition);

        if(onItemSortListener!=null){
            // Fires once per move step, so a single drag across several items calls it several
            // times. onSortFinish fires once when the item is released.
            onItemSortListener.onSwap(this);
        }

        // Returning true tells ItemTouchHelper the move was applied, so it keeps tracking the item
        // at its new position.
        return true;
    }


    /**
     * 选中状态改变时调用，拖拽开始时放大选中的item
     */
    @Override
    public void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder, int actionState) {
        Dbg.print("onSelectedChanged",actionState);
        /* ScaleX, ScaleY 缩放放大 */
        if (viewHolder != null&&actionState==ItemTouchHelper.ACTION_STATE_DRAG) {
            // Stored so that clearView and the endAnim listener can reach the same view after the
            // drag.
            mMoveView=viewHolder.itemView;
            mMoveView.startAnimation(startAnim);
        }
        super.onSelectedChanged(viewHolder, actionState);
    }


    /**
     * 拖拽动作执行完成(手指松开)调用
     */
    @Override
    public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        if(mMoveView!=null)
            mMoveView.startAnimation(endAnim);
        // Called on every release, even when the item was never moved.
        if(onItemSortListener!=null)
            onItemSortListener.onSortFinish(this);
        super.clearView(recyclerView, viewHolder);
    }


    @Override
    public boolean isLongPressDragEnabled() {
        // False until the setter is called, so a long press starts no drag by default.
        return mLongPressDragEnabled;
    }





    public void setLongPressDragEnabled(boolean longPressDragEnabled) {
        this.mLongPressDragEnabled = longPressDragEnabled;
    }

    public void setOnItemSortListener(OnItemSortListener onItemSortListener) {
        this.onItemSortListener = onItemSortListener;
    }




    public interface OnItemSortListener{
        void onSortFinish(MyItemTouchHelperCallback callback);
        void onSwap(MyItemTouchHelperCallback callback);
    }


}
