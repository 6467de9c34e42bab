package com.bribetor.androidnma.activitypl.file;
public class FileUploadActivity extends com.bribetor.androidnma.activitypl.BaseActivity {}
