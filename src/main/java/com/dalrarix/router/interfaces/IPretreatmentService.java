package com.dalrarix.router.interfaces;

import android.content.Context;

import provider.IProvider;

import route.RouteBuilder;

/**
 * 路由预处理服务接口
 */

public interface IPretreatmentService extends IProvider {
    /**
     * 路由预处理
     *
     * @param context      上下文
     * @param routeBuilder 跳转请求构建器
     */
    boolean onPretreatment(Context context, RouteBuilder routeBuilder);
}
