/*
 * Uploads a list of files as one multipart POST in the background and hands the server's object id
 * to a NewsPicSubmit. onPreExecute shows a non-cancellable horizontal progress dialog.
 * doInBackground builds the body with a CustomMultipartEntity whose listener turns bytes sent into
 * a percentage, which reaches the dialog through onProgressUpdate. onPostExecute parses the reply
 * and either calls submit.asyncTask or shows a toast, and always dismisses the dialog. The context
 * must be a BaseActivity, since the failure toasts cast it.
 */
package com.bribetor.components.multiPic;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.bribetor.androidnma.activitypl.BaseActivity;
import com.bribetor.androidnma.activitypl.mine.NewsPicSubmit;
import com.bribetor.components.multiPic.utils.Utility;
import com.bribetor.ioop.bcs.agreement.pojo.ResponseObject;
import com.bribetor.util.Cache;
import com.bribetor.util.Constants;
import com.bribetor.util.SharedPreferenceHelper;
import com.bribetor.util.StringHelper;

import java.io.File;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class HttpMultipartPost extends AsyncTask<String, Integer, String>
{

	public static final String USER_ID = "userId";
	public static final String ORG_ID = "orgId";
	public static final String APP_CODE = "appCode";
	public static final String OBJECT_ID = "objectId";
	private Context context;
	private List<String> filePathList;
	private String mBiz_type;
	private String mBiz_id;
	private ProgressDialog pd;
	protected ResponseObject resInfo = null;
	private NewsPicSubmit submit;
	private String objectId = "";
	/**
	 * Full body length, set before execute so the progress listener divides by the real size.
	 */
	private long totalSize;

	public HttpMultipartPost(Context context, List<String> filePathList, String biz_type, String biz_id,
			NewsPicSubmit submit)
	{
		this.context = context;
		this.filePathList = filePathList;
		this.mBiz_type = biz_type;
		this.mBiz_id = biz_id;
		this.submit = submit;
	}

	@Override
	protected void onPreExecute()
	{
		pd = new ProgressDialog(context);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setMessage("上传图片中...");
		pd.setCancelable(false);
		pd.show();
	}

	@Override
	protected String doInBackground(String... params)
	{
		HttpClient httpClient = new DefaultHttpClient();
		HttpContext localContext = new BasicHttpContext();
		String response = null;
		// The upload address is cached in Cache and read from the "NMA_SETTING" preferences only
		// while it is blank.
		if (StringHelper.isBlank(Cache.DYNAMIC_ATTACHMENT_UPLOAD_ADDRESS))
		{
			Map dataMap = SharedPreferenceHelper.getParams(context, "NMA_SETTING");
			Cache.DYNAMIC_ATTACHMENT_UPLOAD_ADDRESS = (String) dataMap.get(Constants.DYNAMIC_ATTACHMENT_UPLOAD_ADDRESS);
		}
		try
		{
			HttpPost httpPost = new HttpPost(Cache.DYNAMIC_ATTACHMENT_UPLOAD_ADDRESS);
			CustomMultipartEntity entity = new CustomMultipartEntity(new CustomMultipartEntity.ProgressListener() {
				@Override
				public void transferred(long num)
				{
					// Bytes sent over body length as a percent: 250,000 of 1,000,000 gives 0.25 ×
					// 100 = 25.
					publishProgress((int) ((num / (float) totalSize) * 100));
				}
			});
			for (int i = 0; i < filePathList.size(); i++)
			{
				// Null paths are skipped; each file adds a "file" part followed by a "data" part
				// holding its path in UTF-8.
				if(filePathList.get(i) != null)
				{
					entity.addPart("file", new FileBody(new File(filePathList.get(i))));
					entity.addPart("data", new StringBody(filePathList.get(i), Charset.forName("UTF-8")));
				}
			}
			entity.addPart(ORG_ID, new StringBody(Cache.ORG_ID));
			entity.addPart(USER_ID, new StringBody(Cache.SID));
			entity.addPart(APP_CODE, new StringBody("8301"));
			// Measured after every part is added, so the length covers the whole body.
			totalSize = entity.getContentLength();
			System.out.println("totalSize:=========" + totalSize);
			httpPost.setEntity(entity);
			HttpResponse res = httpClient.execute(httpPost, localContext);
			response = EntityUtils.toString(res.getEntity(), "UTF-8");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Failures and blank bodies both become "", which onPostExecute reports as a failed
			// upload.
			if (StringHelper.isBlank(response))
			{
				response = "";
			}
			// Runs on every path, success or exception, since each call creates its own client.
			httpClient.getConnectionManager().shutdown();
			return response;
		}
	}

	@Override
	protected void onProgressUpdate(Integer... progress)
	{
		// Runs on the UI thread; values run from 0 to 100, matching the dialog's default maximum.
		pd.setProgress((int) (progress[0]));
	}

	@SuppressWarnings
	({ "unchecked" })
	@Override
	protected void onPostExecute(String result)
	{
		try
		{
			if (StringHelper.isNotBlank(result))
			{
				Map<String,Object> res = (Map<String,Object>) Utility.stringToObject(result, Map.class);
				// "success" must be the String "0". A missing key throws and is caught below, so
				// neither submit nor toast follows, though the dialog still closes. Success with
				// empty or non-list "data" does nothing.
				if (res.get("success").equals("0"))
				{
					if(res.get("data") instanceof List && !((List<?>) res.get("data")).isEmpty()){
						// Only the first entry's objectId is passed on, even when several files
						// were sent.
						submit.asyncTask(((List<Map<String,String>>)res.get("data")).get(0).get(OBJECT_ID).toString());
					}
				}
				else
				{
					((BaseActivity) context).showToast(((Activity) context), "图片上传失败！", Constants.TOAST_TYPE.INFO, 0);
				}
			}
			else
			{
				((BaseActivity) context).showToast(((Activity) context), "图片上传失败！", Constants.TOAST_TYPE.INFO, 0);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// 关闭进度条
			if (pd != null)
			{
				// Dismissed in finally so parse errors or missing fields still close the dialog.
				pd.dismiss();
			}
		}
	}

	@Override
	protected void onCancelled()
	{
		// Only prints to standard output.
		System.out.println("cancle");
	}

}
