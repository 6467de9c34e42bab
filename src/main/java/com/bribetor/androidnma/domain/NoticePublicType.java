package com.bribetor.androidnma.domain;

/**
 * @desc 公告发布类型
 */
public class NoticePublicType {
	/**
	 * The flags stay strings as the server sends them; callers compare them with "1".
	 */
	private String id;// 类型id(TALK_TYPE_ID)
	private String typeName;// 类型名称(TALK_TYPE_NAME)
	private String relation;// 是否关联单位类型(IS_RELATION)，"1" 是
	private String powerUpload;// 是否允许上传附件(NEED_ATTACH)，"1" 允许

	// 构造函数<p>
	public NoticePublicType(String id, String typeName, String relation, String powerUpload) {
		this.id = id;
		this.typeName = typeName;
		this.relation = relation;
		this.powerUpload = powerUpload;
	}

	// get<p>
	public String getId() {
		return id;
	}
	public String getTypeName() {
		return typeName;
	}
	public String getRelation() {
		return relation;
	}
	public String getPowerUpload() {
		return powerUpload;
	}

	/**
	 * The publish-type spinner is an ArrayAdapter of these objects, and ArrayAdapter shows
	 * toString(), so the type name is returned.
	 */
	@Override
	public String toString() {
		return typeName;
	}
}
