package com.bribetor.androidnma.activitypl.contact;
public class ConDeptSelActivity extends com.bribetor.androidnma.activitypl.BaseActivity {}
