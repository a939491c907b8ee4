/*
 * Numbers the helper features from one to seven as compile-time constants, so a request names its
 * operation by an int code.
 */
package com.galtator.system_api_client.const_

/**
 * VMOS HELPER 特征
 * feature
 */
class VMOSHelperFeature {
    /**
     * Companion constants are read as VMOSHelperFeature.START_VM without an instance; each code is
     * distinct, so one value maps to one operation.
     */
    companion object {
        /**
         * 检查连接
         */
        const val CHECK_CONNECT = 1
        /**
         * 启动云机
         */
        const val START_VM = 2

        /**
         * 停止云机
         */
        const val STOP_VM = 3

        /**
         * 发送命令
         */
        const val SEND_CMD = 4

        /**
         * 发送shell命令
         */
        const val SEND_SHELL_CMD = 5

        /**
         * 退出服务
         */
        const val EXIT_SERVICE = 6

        /**
         * 获取版本
         */
        const val GET_VERSION = 7
    }
}
