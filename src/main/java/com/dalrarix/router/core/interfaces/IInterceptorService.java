package com.dalrarix.router.core.interfaces;

import provider.IProvider;

import route.RouteBuilder;

import callback.InterceptorCallback;

/**
 * 拦截器服务接口
 * <p>
 * 用于在Activity跳转时对跳转请求进行拦截 <br/>
 * 通过 {@link router.TaskCacheManager#addInterceptor(int, Class)} 可注册一个拦截器
 */

public interface IInterceptorService extends IProvider {
    /**
     * 拦截路由请求
     *
     * @param postcard Activity跳转请求
     * @param callback 拦截回调
     */
    void intercept(RouteBuilder postcard, InterceptorCallback callback);

}
