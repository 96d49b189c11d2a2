package com.dalrarix.router.interfaces;

import android.content.Context;

import provider.IProvider;

import route.RouteBuilder;

/**
 * 路由丢失处理降级服务接口
 */

public interface IDegradeService extends IProvider {
    /**
     * 路由丢失处理
     *
     * @param context       上下文
     * @param routeBuilder 跳转请求构建器
     */
    void onRouteLost(Context context, RouteBuilder routeBuilder);
}
