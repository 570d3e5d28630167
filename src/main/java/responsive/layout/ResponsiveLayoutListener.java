/*
 * Listener for one subject that reacts to a configuration change with a new ResponsiveState.
 * Callers use dispatchResponsiveLayout, which by default just passes its three arguments to
 * onResponsiveLayout, so an implementation can override it to add work before or after the layout
 * step.
 */
package responsive.layout;

import android.content.res.Configuration;

import responsive.state.ResponsiveState;

public interface ResponsiveLayoutListener<T> {

    /**
     * Overrides that still want the layout to happen must call onResponsiveLayout themselves.
     */
    default void dispatchResponsiveLayout(Configuration newConfig,
                                          ResponsiveState rawResponsiveState,
                                          boolean smallestWidthChanged) {
        onResponsiveLayout(newConfig, rawResponsiveState, smallestWidthChanged);
    }

    /**
     * 获取监听对象
     *
     * @return 监听对象
     */
    T getResponsiveSubject();

    /**
     * 对监听对象进行响应式布局处理
     *
     * @param newConfig           最新的{@link Configuration}数据
     * @param responsiveState     新的{@link ResponsiveState}数据
     * @param smallestWidthChange 用户切屏前后最小宽度是否发生变化
     */
    void onResponsiveLayout(Configuration newConfig,
                            ResponsiveState responsiveState,
                            boolean smallestWidthChange);
}
