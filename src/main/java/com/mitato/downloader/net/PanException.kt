package com.mitato.downloader.net

import java.io.IOException

/** 网盘接口异常，携带用户可读原因 */
class PanException(message: String) : IOException(message)
