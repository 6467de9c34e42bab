package com.bribetor.androidnma.activitypl.doc;

/**
 * Called once a submission completes; type names which handwriting panel to reset.
 */
public interface HandWriteInterface {
/**
 * 在提交完成后清空和切换在线手写识别的相关参数与变量
 * @param type 面板的类型
 */
	public void clearWriteState(String type);
	
	
}
