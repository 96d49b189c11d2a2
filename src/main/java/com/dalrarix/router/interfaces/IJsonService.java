package com.dalrarix.router.interfaces;

import provider.IProvider;

/**
 * JSON解析服务接口
 */

public interface IJsonService extends IProvider {
}
