package responsive.layout;

import android.content.res.Configuration;

import java.util.List;

import responsive.state.ResponsiveLayoutItem;
import responsive.state.ResponsiveState;

/**
 * Only shouldInterceptLayout receives the layout records. onResponsiveLayout has no default, so
 * implementations must provide it.
 */
public interface ResponsiveLayoutInterceptor {

    /**
     * 判断是否拦截本次响应式布局，默认不拦截。
     *
     * @param newConfig               最新的{@link Configuration}数据
     * @param rawResponsiveState      新的{@link ResponsiveState}数据
     * @param smallestWidthChange     用户切屏前后最小宽度是否发生变化
     * @param responsiveLayoutRecords 调用对象
     * @return 是否拦截本次响应式布局对应的UI更改。
     */
    default boolean shouldInterceptLayout(Configuration newConfig,
                                          ResponsiveState rawResponsiveState,
                                          boolean smallestWidthChange,
                                          List<ResponsiveLayoutItem> responsiveLayoutRecords) {
        // Returning false means this interceptor never intercepts unless an implementation
        // overrides this.
        return false;
    }

    /**
     * 拦截响应式布局事件
     *
     * @param newConfig           最新的{@link Configuration}数据
     * @param rawResponsiveState  新的{@link ResponsiveState}数据
     * @param smallestWidthChange 用户切屏前后最小宽度是否发生变化
     * @return 是否拦截本次响应式布局对应的UI更改。
     */
    boolean onResponsiveLayout(Configuration newConfig,
                               ResponsiveState rawResponsiveState,
                               boolean smallestWidthChange);
}
