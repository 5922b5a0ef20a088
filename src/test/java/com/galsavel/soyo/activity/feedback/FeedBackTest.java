/*
 * Robolectric tests of FeedBackActivity posting text to the backend's "feedback" table. Tapping
 * R.id.btn_share submits. An empty text is refused with a toast, and a signed-out user is sent to
 * LoginActivity; both leave the table at its one seeded row. A signed-in submit stores the text
 * under mid 1 and clears the field.
 */
package com.galsavel.soyo.activity.feedback;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.galsavel.soyo.R;
import com.galsavel.soyo.activity.LoginActivity;
import com.galsavel.soyo.util.AppTestCase;

import org.junit.Test;

import java.util.List;

public class FeedBackTest extends AppTestCase {

	@Test
	public void feedbackIsStoredAndAnEmptyTextIsRefused() {
		signIn("lily");
		FeedBackActivity feedback = open();
		EditText comment = (EditText) feedback.findViewById(R.id.feedComment);
		feedback.findViewById(R.id.btn_share).performClick();
		// The refusal toast is immediate, so no wait is needed; the table still holds only its
		// seeded row.
		assertEquals("请输入反馈内容", toastText());
		assertEquals(1, backend.store.table("feedback").size());

		comment.setText("希望能看到更多绘本");
		feedback.findViewById(R.id.btn_share).performClick();
		waitForToast("反馈已提交，谢谢");
		List<JSONObject> mine = backend.store.where("feedback", "mid", 1);
		assertEquals("希望能看到更多绘本", mine.get(0).getString("content"));
		// After a successful submit the field is emptied.
		assertEquals("", comment.getText().toString());
	}

	@Test
	public void signedOutFeedbackGoesToLogin() {
		FeedBackActivity feedback = open();
		((EditText) feedback.findViewById(R.id.feedComment)).setText("建议");
		feedback.findViewById(R.id.btn_share).performClick();
		assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
		// Going to login stores nothing, so the count stays at one.
		assertEquals(1, backend.store.table("feedback").size());
	}

	/** As the main tile and My Home open it. */
	private static FeedBackActivity open() {
		return start(FeedBackActivity.class, new Intent());
	}
}
