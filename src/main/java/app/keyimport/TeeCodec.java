package app.keyimport;

/**
 * TEE 请求/响应编解码契约。
 *
 * @param <R> processor 的输入类型
 */
public interface TeeCodec<R> {
    /**
     * 为本次 TA 调用生成请求负载。
     *
     * @param views 当前批次中各个条目的上下文
     * @return 本批次需要发往 TEE 的字节数组，如发生错误则返回 null
     */
    byte[] buildRequest(R views);

    /**
     * 解析 TA 返回数据，并更新条目的运行时状态。
     *
     * @param batch 与 buildRequest 相同的条目
     * @param responseData TA 原始响应字节
     */
    void handleResponse(R batch, byte[] responseData);
}
