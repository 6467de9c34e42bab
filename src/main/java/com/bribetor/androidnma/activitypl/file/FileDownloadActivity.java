package com.bribetor.androidnma.activitypl.file;
public class FileDownloadActivity extends com.bribetor.androidnma.activitypl.BaseActivity {}
