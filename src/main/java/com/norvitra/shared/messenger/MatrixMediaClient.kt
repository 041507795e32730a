package com.norvitra.shared.messenger

import io.ktor.http.encodeURLPathPart

fun matrixMediaDownloadUrl(homeserverUrl: String, mxcUri: String): String {
    require(mxcUri.startsWith("mxc://")) { "Некорректная Matrix media-ссылка" }
    val parts = mxcUri.removePrefix("mxc://")
    val serverName = parts.substringBefore('/')
    val mediaId = parts.substringAfter('/', missingDelimiterValue = "")
    require(serverName.isNotBlank() && mediaId.isNotBlank()) { "Некорректная Matrix media-ссылка" }
    // Server name and media id are encoded as separate path segments of the download URL.
    return "${homeserverUrl.trimEnd('/')}/_matrix/client/v1/media/download/" +
        serverName.encodeURLPathPart() +
        "/" +
        mediaId.encodeURLPathPart()
}
