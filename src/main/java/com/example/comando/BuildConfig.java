package com.example.comando;

public final class BuildConfig {
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final boolean PUENTE = false;
  public static final String UPDATE_URL = "https://vendor.example/zonagamers/apk/comando2.json";
public static final String NUEVA_URL = "https://vendor.example/zonagamers/apk/ComandoCondor.apk";
public static final String SERVIDOR = "https://vendor.example/zonagamers/api/centinela/condor";
public static final String APPLICATION_ID = "com.example.comando";
public static final String LICENSE_SERVER = "https://turbo.vendor.example";
public static final String LICENSE_PUBLIC_KEY = "MFkwEwSUGqZNbu9HEXKKEpNJzo7IVSjRUbTOGbwCAolSgFeX6CICdubLAQpDlmFxRSDg/Uk1AzKteOnHv4SrrTcqbWkQaZS5vFwDhKfSQ0m4UFaHk2R/gIjUOs==";
public static final int VERSION_CODE = 24;
public static final String VERSION_NAME = "2.20";
}
