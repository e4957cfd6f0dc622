package com.altero.pugpigbolt.net;

/**
 * What started a download; sent as the x-pugpig-download-initiator header.
 */
public enum DownloadMethod {
    User,
    Heuristic,
    Push
}
