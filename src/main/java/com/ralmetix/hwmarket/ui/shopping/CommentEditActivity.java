/*
 * Lets the user rate one goods item of an order, write a comment and attach photos, then submits
 * in two stages on background threads. CommentTask first posts the rating and text; the server
 * replies with a new comment id, and each selected image is then uploaded under that id. If the
 * comment was never created, the failure dialog retries the whole submission. If only some images
 * failed, it retries just those images, under the same id, through UploadImagesTask. When
 * everything succeeds, the activity finishes with RESULT_OK and returns orderPosition and
 * goodsPosition to its caller.
 */
package com.ralmetix.hwmarket.ui.shopping;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RatingBar;

import com.ralmetix.hwmarket.R;
import com.ralmetix.hwmarket.assembly.annotation.BackAction;
import com.ralmetix.hwmarket.assembly.dialog.MessageDialog;
import com.ralmetix.hwmarket.assembly.dialog.ProgressDialog;
import com.ralmetix.hwmarket.assembly.network.NetworkUtils;
import com.ralmetix.hwmarket.assembly.utils.system.ActivityUtils;
import com.ralmetix.hwmarket.assembly.utils.system.ToastUtils;
import com.ralmetix.hwmarket.assembly.utils.system.ViewHelper;
import com.ralmetix.hwmarket.assembly.widget.InnerGridView;
import com.ralmetix.hwmarket.data.adapter.CommentImageAdapter;
import com.ralmetix.hwmarket.data.constant.ReqCode;
import com.ralmetix.hwmarket.data.constant.SystemConst;
import com.ralmetix.hwmarket.data.model.BasicResultModel;
import com.ralmetix.hwmarket.data.sysdata.UserToken;
import com.ralmetix.hwmarket.ui.basic.BasicActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnItemClick;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

/**
 * 评论编辑页
 * 
 */
@BackAction(isControlBack = true)
@ContentView(value = R.layout.activity_comment_edit)
public class CommentEditActivity extends BasicActivity {

	@ViewInject(value = R.id.pCommentEdit_etContent)
	private EditText etContent;

	@ViewInject(value = R.id.pCommentEdit_ratingScore)
	private RatingBar ratingScore;

	@ViewInject(value = R.id.pCommentEdit_gvPhotos)
	private InnerGridView gvPhotos;

	/**
	 * Holds the selected image paths; a single empty-string entry is the placeholder cell and
	 * means that no photo has been chosen.
	 */
	private CommentImageAdapter commentImageAdapter;

	// 订单ID编号
	private int orderid = 0;

	// 商品ID编号
	private int goodsid = 0;

	/**
	 * Read from the launching intent and only sent back in the result intent, never used
	 * otherwise.
	 */
	private int orderPosition = 0;

	private int goodsPosition = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		commentImageAdapter = new CommentImageAdapter(this);
		// Seeding one empty entry gives the grid a cell to tap before any image has been picked.
		commentImageAdapter.addItem("");
		gvPhotos.setAdapter(commentImageAdapter);
		// 解决Touch冲突
		gvPhotos.requestDisallowInterceptTouchEvent(true);
		// 获取参数
		Intent intent = getIntent();
		if (intent != null) {
			Bundle data = intent.getExtras();
			if (data != null) {
				// Bundle.getInt returns 0 for a missing key, so absent extras leave these ids at
				// 0.
				goodsid = data.getInt("goodsid");
				orderid = data.getInt("orderid");
				orderPosition = data.getInt("orderPosition");
				goodsPosition = data.getInt("goodsPosition");
			}
		}

	}

	/**
	 * 控件监听事件
	 * 
	 * @param view
	 */
	@OnClick(value = { R.id.pCommentEdit_txtSubmit, R.id.header_generic_imgIcoLeft })
	public void onViewClick(View view) {
		switch (view.getId()) {
		case R.id.header_generic_imgIcoLeft:
			// 头部返回按钮被点击
			ActivityUtils.goBack(this);
			break;
		case R.id.pCommentEdit_txtSubmit:
			// 提交评论
			int starNum = (int) ratingScore.getRating();
			String comment = etContent.getText().toString();
			if (checkInput(starNum, comment)) {
				List<String> filenames = commentImageAdapter.getItems();
				// 判断是不是有上传的图片
				boolean isFileEmpty = !(filenames != null
						&& !(filenames.size() == 1 && filenames.get(0).isEmpty()));
				// Passing null makes uploadImages see a total of 0 and report success with an
				// empty failure list.
				new CommentTask(orderid, goodsid, starNum, comment,
						isFileEmpty ? null : filenames).execute();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 上传图片
	 * 
	 * @param view
	 */
	@OnItemClick(value = { R.id.pCommentEdit_gvPhotos })
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Every cell, including one already showing an image, opens the selector, and its result
		// replaces the whole list rather than adding to it.
		MultiImageSelectorActivity.startSelect(context, ReqCode.REQCODE_FOR_PICKPICTURE, SystemConst.MAX_IMAGE_SELECT_NUM, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 图片选择返回
		if (requestCode == ReqCode.REQCODE_FOR_PICKPICTURE && resultCode == RESULT_OK) {
			List<String> images = data
					.getStringArrayListExtra(MultiImageSelectorActivity.EXTRA_RESULT);
			// Clearing before adding drops the placeholder once real images come back.
			commentImageAdapter.clear();
			commentImageAdapter.addItems(images);
			// 如果当前集合数为0，就添加上传按钮
			if (images.size() == 0) {
				commentImageAdapter.addItem(0, "");
			}
			commentImageAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * 检验用户评论的内容的合法性
	 * 
	 * @param starNum
	 *            星星分
	 * @param comment
	 *            评论内容
	 * @return
	 */
	private boolean checkInput(int starNum, String comment) {
		// Star count is checked first, so at most one toast appears per attempt.
		if (starNum == 0) {
			ToastUtils.showGenericToast(context, R.string.Comment_InputStarNum);
		} else if (TextUtils.isEmpty(comment)) {
			ToastUtils.showGenericToast(context, R.string.Comment_InputComment);
		} else {
			return true;
		}
		return false;
	}

	/**
	 * 返回到前一个页面
	 */
	private void goBack2ForeActivity() {
		// The positions let the calling page find the item that was just commented on.
		Intent intent = new Intent();
		intent.putExtra("orderPosition", orderPosition);
		intent.putExtra("goodsPosition", goodsPosition);
		ActivityUtils.goBack(context, RESULT_OK, intent);
		ToastUtils.showGenericToast(context, R.string.Comment_SubmitOk);
	}

	/**
	 * 提交失败时的对话框
	 * 
	 * @param message
	 */
	private void showTryCommitInformationDialog(String message,
			final List<String> failedImages) {
		// Shown when no comment id was obtained; Cancel only closes the dialog and keeps the user
		// on the edit page.
		final MessageDialog dialog = new MessageDialog(this);
		dialog.isShowTitleBar(false);
		dialog.setMessageContent(message);
		dialog.setOnNegitiveButton(R.string.Comment_Cancel, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewHelper.letDialogDismiss(dialog);
			}
		});
		dialog.setOnPositiveButton(R.string.Comment_Retry, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewHelper.letDialogDismiss(dialog);
				// Rating and text are read again from the views, so edits made after the failure
				// are what gets resubmitted; checkInput is not run again.
				int starNum = (int) ratingScore.getRating();
				String comment = etContent.getText().toString();
				new CommentTask(orderid, goodsid, starNum, comment, failedImages).execute();
			}
		});
		dialog.show();
	}

	/**
	 * 上传失败时的对话框
	 * 
	 * @param message
	 */
	private void showTryCommitImagesDialog(String message, final int commentid,
			final List<String> failedImages) {
		// Shown when the comment exists but images failed; Cancel leaves the page without the
		// RESULT_OK intent.
		final MessageDialog dialog = new MessageDialog(this);
		dialog.isShowTitleBar(false);
		dialog.setMessageContent(message);
		dialog.setOnNegitiveButton(R.string.Comment_Cancel, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewHelper.letDialogDismiss(dialog);
				ActivityUtils.goBack(context);
			}
		});
		dialog.setOnPositiveButton(R.string.Comment_Retry, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewHelper.letDialogDismiss(dialog);
				// Reusing commentid means the comment itself is not posted a second time.
				new UploadImagesTask(commentid, failedImages).execute();
			}
		});
		dialog.show();
	}

	/**
	 * 上传评论信息
	 * 
	 * @param orderid
	 *            订单ID编号
	 * @param goodsid
	 *            商品ID编号
	 * @param starNum
	 *            评分
	 * @param comment
	 *            评论内容
	 * @return
	 */
	public UploadInfo commitCommentInformation(int orderid, int goodsid, int starNum,
			String comment) throws Exception {
		// Runs on the task's background thread. Success needs state true, code 0 and a positive
		// list value, which is the new comment id stored in extras. On failure, the message
		// resource name is built from the code, so code 3 looks up "Comment.Add.Err.3". An empty
		// response is reported as network unavailable.
		UploadInfo resultInfo = new UploadInfo();
		RequestParams params = new RequestParams();
		params.addBodyParameter("loginkey", UserToken.loginInfo.loginkey);
		params.addBodyParameter("oid", String.valueOf(orderid));
		params.addBodyParameter("gid", String.valueOf(goodsid));
		params.addBodyParameter("star", String.valueOf(starNum));
		params.addBodyParameter("comment", comment);
		// 提交服务器评论
		String result = NetworkUtils.send(HttpRequest.HttpMethod.POST, NetworkUtils.FLAG_COMMENT_ADD, params);
		if (!TextUtils.isEmpty(result)) {
			Gson gson = new Gson();
			BasicResultModel<Integer> model = gson.fromJson(result,
					new TypeToken<BasicResultModel<Integer>>() {
					}.getType());
			// 判断是不是提交成功
			if (model.state && model.code == 0 && model.list != null && model.list > 0) {
				resultInfo.isSuccessful = true;
				resultInfo.extras = model.list;
			} else {
				resultInfo.isSuccessful = false;
				resultInfo.errMessage = getString(ViewHelper.getResourceId(context,
						"Comment.Add.Err." + model.code, "string"));
			}
		} else {
			// 网络不可用
			resultInfo.isSuccessful = false;
			resultInfo.errMessage = getString(R.string.System_Err_NetNotAvaliable);
		}
		return resultInfo;
	}

	/**
	 * 上传图片
	 * 
	 * @param filename
	 * @return
	 */
	public UploadInfo uploadImage(int commentid, String filename) throws Exception {
		// Applies the same success test as commitCommentInformation but leaves extras unset, and
		// its error names use the "Comment.UploadImage.Err." prefix.
		UploadInfo resultInfo = new UploadInfo();
		RequestParams params = new RequestParams();
		params.addBodyParameter("loginkey", UserToken.loginInfo.loginkey);
		params.addBodyParameter("id", String.valueOf(commentid));
		params.addBodyParameter("img", new File(filename));
		String result = NetworkUtils.send(HttpRequest.HttpMethod.POST, NetworkUtils.FLAG_COMMENT_UPLOAD_IMAGE, params);
		if (!TextUtils.isEmpty(result)) {
			Gson gson = new Gson();
			BasicResultModel<Integer> model = gson.fromJson(result,
					new TypeToken<BasicResultModel<Integer>>() {
					}.getType());
			// 判断是不是提交成功
			if (model.state && model.code == 0 && model.list != null && model.list > 0) {
				resultInfo.isSuccessful = true;
			} else {
				resultInfo.isSuccessful = false;
				resultInfo.errMessage = getString(ViewHelper.getResourceId(context,
						"Comment.UploadImage.Err." + model.code, "string"));
			}
		} else {
			// 网络不可用
			resultInfo.isSuccessful = false;
			resultInfo.errMessage = getString(R.string.System_Err_NetNotAvaliable);
		}
		return resultInfo;
	}

	/**
	 * 上传图片
	 * 
	 * @param filenames
	 *            图片路径集合
	 * @param listener
	 *            发布进度
	 * @return 上传结果，extras 为失败图片路径集合
	 * @throws Exception
	 *             异常
	 */
	public UploadInfo uploadImages(int commentid, List<String> filenames,
			OnUploadProgessListener listener) throws Exception {
		// Uploads files one at a time, in list order.
		UploadInfo uploadInfo = new UploadInfo();
		List<String> failedImages = new ArrayList<String>();
		int total = filenames != null ? filenames.size() : 0;
		if (filenames != null && total > 0) {
			int progress = 0;
			for (String filename : filenames) {
				UploadInfo info;
				try {
					info = uploadImage(commentid, filename);
				} catch (Exception e) {
					// 网络错误、文件丢失等同上传失败
					e.printStackTrace();
					// A fresh UploadInfo has isSuccessful false, so an exception counts as a
					// failed image instead of aborting the loop.
					info = new UploadInfo();
				}
				// 如果上传失败，将该图片保存到失败集合
				if (!info.isSuccessful) {
					failedImages.add(filename);
				} else {
					// progress counts successes only: with three files where the second fails, the
					// listener gets 1/3 and then 2/3.
					progress++;
					if (listener != null)
						listener.onPubProgress(filename, progress, total);
				}
			}
		}
		uploadInfo.extras = failedImages;
		// A null or empty list yields success with an empty failure list.
		uploadInfo.isSuccessful = failedImages.size() == 0;
		return uploadInfo;
	}

	/**
	 * 上传进度
	 */
	public interface OnUploadProgessListener {
		/**
		 * 上传回调
		 */
		public void onPubProgress(String filename, int index, int total);
	}

	/**
	 * 上传信息类
	 */
	public class UploadInfo {
		public String errMessage;
		public boolean isSuccessful;
		public Object extras;
	}

	/**
	 * 上传评论内容
	 * 
	 */
	public class CommentTask extends AsyncTask<Void, Integer, UploadInfo> {

		private int orderid;

		private int goodsid;

		private int starNum;

		private String comment;

		private List<String> filenames;

		private ProgressDialog dialog;

		/**
		 * Stays -1 until the server returns a comment id; onPostExecute uses it to tell partial
		 * failure from total failure.
		 */
		private int commitid = -1;

		public CommentTask(int orderid, int goodsid, int starNum, String comment,
				List<String> filenames) {
			this.orderid = orderid;
			this.goodsid = goodsid;
			this.starNum = starNum;
			this.comment = comment;
			this.filenames = filenames;
			// The dialog is shown in the constructor, so the task has to be created on the UI
			// thread.
			dialog = ProgressDialog.show(context, R.string.Comment_DoingNow);
		}

		@Override
		protected UploadInfo doInBackground(Void... params) {
			// Remains null if commitCommentInformation throws, which onPostExecute treats as a
			// total failure.
			UploadInfo commentResult = null;
			try {
				commentResult = commitCommentInformation(orderid, goodsid, starNum,
						comment);
				// A failed comment result is returned unchanged, leaving commitid at -1.
				if (commentResult.isSuccessful) {
					commitid = (Integer) commentResult.extras;
					// From here, the result is the image outcome, whose extras hold the paths that
					// failed.
					commentResult = uploadImages((Integer) commentResult.extras,
							filenames, new OnUploadProgessListener() {
								public void onPubProgress(String filename, int index, int total) {
									publishProgress(index, total);
								}
							});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return commentResult;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// values carry the success count and the total, as published by the listener.
			if (values != null && values.length == 2) {
				dialog.setMessage(getString(R.string.Comment_UploadImages, values[0],
						values[1]));
			}
		}

		@Override
		protected void onPostExecute(UploadInfo info) {
			super.onPostExecute(info);
			// 判断进度条是不是正在显示
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			if (info != null) {
				// 任务执行成功， 就返回到前一个页面
				if (info.isSuccessful) {
					goBack2ForeActivity();
				} else {
					// 提交失败，判断是部分上传，还是全部没有上传
					if (commitid != -1) {
						// 部分上传
						List<String> images = (List<String>) info.extras;
						showTryCommitImagesDialog(
								getString(R.string.Comment_Message_UploadImage,
										images.size()), commitid, images);
					} else {
						// 全部没有上传
						showTryCommitInformationDialog(
								getString(R.string.Comment_Message), filenames);
					}
				}
			} else {
				// 全部上传失败
				showTryCommitInformationDialog(getString(R.string.Comment_Message),
						filenames);
			}
		}
	}

	/**
	 * 上传图片内容
	 * 
	 */
	public class UploadImagesTask extends AsyncTask<Void, Integer, UploadInfo> {

		private int commentid;

		private List<String> filenames;

		private ProgressDialog dialog;

		public UploadImagesTask(int commentid, List<String> filenames) {
			this.filenames = filenames;
			this.commentid = commentid;
			// The message starts as image 1 of n before any upload finishes; filenames must be
			// non-null here.
			dialog = ProgressDialog.show(context, getString(R.string.Comment_UploadImages,
					1, filenames.size()));
		}

		@Override
		protected UploadInfo doInBackground(Void... params) {
			UploadInfo info = null;
			try {
				// Failures collected here become the new retry list, so each retry shrinks to the
				// images that still fail.
				info = uploadImages(commentid, filenames, new OnUploadProgessListener() {
					public void onPubProgress(String filename, int index, int total) {
						publishProgress(index, total);
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
			return info;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			if (values != null && values.length == 2) {
				dialog.setMessage(getString(R.string.Comment_UploadImages, values[0],
						values[1]));
			}
		}

		@Override
		protected void onPostExecute(UploadInfo uploadInfo) {
			super.onPostExecute(uploadInfo);
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			if (uploadInfo != null) {
				if (uploadInfo.isSuccessful) {
					goBack2ForeActivity();
				} else {
					@SuppressWarnings("unchecked")
					List<String> failedImages = (List<String>) uploadInfo.extras;
					showTryCommitImagesDialog(getString(
							R.string.Comment_Message_UploadImage, failedImages.size()),
							commentid, failedImages);
				}
			} else {
				// A null result, from an exception outside the per-file catch, offers to retry
				// every image of this task.
				showTryCommitImagesDialog(getString(R.string.Comment_Message_UploadImage,
						filenames.size()), commentid, filenames);
			}
		}
	}
}
