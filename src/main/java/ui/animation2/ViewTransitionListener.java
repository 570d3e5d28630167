package ui.animation2;

import android.view.View;

import miuix.appcompat.app.o_2;

import ui.animation.AnimationController;

/**
 * The two start variants report completion through different listener types. reset() takes no
 * views.
 */
public interface ViewTransitionListener {

    /**
     * 执行控件的过场动画
     *
     * @param source      转换的起始控件
     * @param target      转换的目标控件
     * @param isScrolling 用户是否正在滑动列表
     * @param listener    过场动画的监听器
     */
    void startTransition(View source, View target, boolean isScrolling, o_2.e_2 listener);

    /**
     * 执行控件的过场动画，并通过 {@link AnimationController.OnFinishListener} 回调
     *
     * @param source   转换的起始控件
     * @param target   转换的目标控件
     * @param listener 回调接口
     */
    void startTransitionWithListener(View source, View target, AnimationController.OnFinishListener listener);

    /**
     * 重置
     */
    void reset();

}
