/*
 * Stand-in for the reader maker's native library libMH_ReadPassWord.so, which can't be had here.
 * ReaderJni loads it in its static block, but nothing in this project calls ReadPassWord, so the
 * stand-in is an empty library that only lets System.loadLibrary("MH_ReadPassWord") succeed.
 */
