package com.evdedex.infra.utils;

public enum EncryptionVersion {
    VERSION_1
}
