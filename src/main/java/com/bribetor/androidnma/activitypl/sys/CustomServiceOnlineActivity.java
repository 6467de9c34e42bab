package com.bribetor.androidnma.activitypl.sys;

import com.bribetor.androidnma.activitypl.mine.ServiceOnlineActivity;

/**
 * 登录页的联系客服: 与"我的"中的在线服务是同一页面
 */
public class CustomServiceOnlineActivity extends ServiceOnlineActivity {
}
