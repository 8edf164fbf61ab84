/*
 * Logs a user in by face. collectFaceImg decodes a base64 image, rejects images under 2048 bytes
 * and posts the bytes as multipart form data to a face recognition URL. It reads "uid" from the
 * JSON reply as the open id and hands it, with the token, to AICallbackByDarwin. That callback
 * stores the user id in the login cache under the type tied to the token; for voice logins it also
 * checks the token. Results go back as a map with success, msg, openId and originalResult.
 */
package kd.bos.login.ai.service;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.CacheLoginData;
import kd.bos.login.ai.model.CollectImgModel;
import kd.bos.login.model.AIResponseModel;
import kd.bos.login.utils.JSONUtils;
import kd.bos.login.utils.StringUtils;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.impl.client.HttpClientBuilder;

public class FaceLoginService {
	private static final String SUCCESS = "success";
	private static final String BOS_LOGIN = "bos-login";
	private static Log logger = LogFactory.getLog(FaceLoginService.class);

	/**
	 * asimov 人脸采集
	 * 
	 * @param paramModel
	 * @return
	 */
	public Map<String, Object> collectFaceImg(CollectImgModel paramModel) {
		boolean isSuccess = false;
		String msg = null;
		Map<String, Object> result = new HashMap<String, Object>();
		String token = paramModel.getToken();
		String imgBase64 = paramModel.getImg();
		// Splitting on commas strips a data URL prefix. For "data:image/png;base64,AAAA" the
		// second element "AAAA" is decoded; text without a comma is decoded whole.
		String[] base64Values = imgBase64.split(",");
		String imgBase64Data;
		if (base64Values.length > 1) {
			imgBase64Data = base64Values[1]; // base64 for pic
		} else {
			imgBase64Data = imgBase64; // may be this chars is only base64...
		}
		// Malformed base64 throws IllegalArgumentException here. This is outside the try block, so
		// it reaches the caller.
		byte[] imgBytes = Base64.getDecoder().decode(imgBase64Data);
		// Images under 2048 decoded bytes are refused before any network call.
		if (imgBytes.length < 2048) {
			result.put(SUCCESS, false);
			result.put("msg",
					ResManager.loadKDString("图片质量不佳，无法识别。", "FaceLoginService_0", BOS_LOGIN, new Object[0]));
			return result;
		}
		try {
			// 调用人脸识别服务
			String originalResult = faceRecognize(imgBytes, token + ".png");
			// parse openId
			String openId = fetchOpenId(originalResult);
			if (openId != null && !openId.isEmpty()) {
				// Login
				AIResponseModel resultModel = sendAiLogin(openId, token);
				isSuccess = resultModel.isSuccess();
				if (!isSuccess) {
					msg = ResManager.loadKDString("登录接口获取OpenID失败。", "FaceLoginService_1", BOS_LOGIN, new Object[0]);
				}
				result.put(SUCCESS, resultModel.isSuccess());
			} else {
				msg = ResManager.loadKDString("人脸识别失败，返回的OpenId为空。", "FaceLoginService_2", BOS_LOGIN, new Object[0]);
			}

			result.put("openId", openId);
			result.put("originalResult", originalResult);

		} catch (Exception e) {
			logger.error("asimov collectFaceImg() occur an exception ", e);
			isSuccess = false;
			msg = e.getMessage();
		}
		// Written last, so it holds false on both the exception path and the empty open id path.
		result.put(SUCCESS, isSuccess);
		if (msg != null) {
			result.put("msg", msg);
		}
		return result;
	}

	/**
	 * Send to ai login (call AICallback)
	 * 
	 * @param userId
	 * @param token
	 * @return
	 */
	private AIResponseModel sendAiLogin(String userId, String token) {
		return AICallbackByDarwin(userId, token, "");
	}

	/**
	 * 是否存在有效的token
	 * 
	 * @param token
	 * @return
	 */
	private static boolean isEffectiveToken(String token) {
		return CacheLoginData.isEffectiveToken(token);
	}

	/**
	 * AI登录的回调方法，从 token 到 登录成功
	 *
	 * @param userId
	 * @param token
	 * @return
	 */
	public AIResponseModel AICallbackByDarwin(String userId, String token, String loginType) {
		if (StringUtils.isEmpty(userId) || StringUtils.isEmpty(token)) {
			// userId is checked first, so when both are empty the message names userId.
			String msg = StringUtils.isEmpty(userId) ? "userId is empty." : "token is empty.";
			return new AIResponseModel(false, msg);
		} else {
			Map<String, String> mpVoiceCache = new HashMap<>();
			mpVoiceCache.put("userId", userId);
			String cacheType = CacheLoginData.getType4AILogin(token);
			// The user id is cached before the voice token check, so success for voice depends
			// only on isEffectiveToken.
			CacheLoginData.setAttributes(cacheType, mpVoiceCache);// 收到回调后,登录成功
			// 语音登录时还需校验token是否有效
			if ("voice".equals(loginType)) {
				boolean isSuccess = isEffectiveToken(token);
				return new AIResponseModel(isSuccess, isSuccess ? null : "token " + token + " is invalid.");
			}
		}
		// Login types other than voice report success once the cache is written.
		return new AIResponseModel(true, null);
	}

	/**
	 * Face Recognize.
	 *
	 * @param imgBytes
	 * @param fileName
	 * @return
	 * @throws KDException
	 */
	private String faceRecognize(byte[] imgBytes, String fileName) throws KDException {
		String responseString = "";
		Map<String, ContentBody> params = new HashMap<String, ContentBody>();
		// 获取流
		params.put("file", new InputStreamBody(new ByteArrayInputStream(imgBytes), fileName));

		try {
			responseString = sendMultipartFormData(getFaceRegServerUrl(), params);
		} catch (ClientProtocolException e) {
			throwAIException(e, "face recognize add StringBody occur ClientProtocolException");
		} catch (IOException e) {
			throwAIException(e, "face recognize add StringBody occur IOException");
		}
		return responseString;
	}

	private String sendMultipartFormData(String url, Map<String, ContentBody> params)
			throws ClientProtocolException, IOException {
		MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE,
				"----------ThIs_Is_tHe_bouNdaRY_$", Charset.defaultCharset());
		if (params != null) {
			for (Map.Entry<String, ContentBody> entry : params.entrySet()) {
				multipartEntity.addPart(entry.getKey(), entry.getValue());
			}
		}

		HttpPost request = new HttpPost(url);
		request.setEntity(multipartEntity);

		request.addHeader("Content-Type", "multipart/form-data; boundary=----------ThIs_Is_tHe_bouNdaRY_$");
		request.setHeader("User-Agent",
				"Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/56.0.2924.87 Safari/537.36");

		// A new client is built for each call.
		HttpClient httpClient = HttpClientBuilder.create().build();
		BufferedReader in = null;
		try {
			HttpResponse response = httpClient.execute(request);
			InputStream is = response.getEntity().getContent();
			in = new BufferedReader(new InputStreamReader(is));
			StringBuilder buffer = new StringBuilder();
			String line = "";
			// Lines are joined without separators, which is enough for reading the JSON reply.
			while ((line = in.readLine()) != null) {
				buffer.append(line);
			}
			return buffer.toString();
		} finally {
			if (in != null) {
				in.close();
			}
		}
	}

	private String getFaceRegServerUrl() {
		String key = "AI.face.rec.url";
		String value = System.getProperty(key);
		// The system property AI.face.rec.url overrides the built-in default when it is set and
		// non-empty.
		if (value == null || value.isEmpty()) {
			value = "http://ai-recognition.example/face";
		}
		return value;
	}

	private String fetchOpenId(String response) {
		try {
			// A reply that is not JSON raises IOException, which becomes a KDException with code
			// "###". A uid that is not a string gives ClassCastException.
			HashMap result = JSONUtils.cast(response, HashMap.class);
			return (String) result.get("uid");
		} catch (IOException e) {
			throwAIException(e, "fetchOpenId occur IOException");
		}
		return null;
	}

	private void throwAIException(String msg) throws KDException {
		throw new KDException(new RuntimeException(), new ErrorCode("###", msg), new Object[0]);
	}

	/**
	 * Wraps the cause in a KDException with error code "###" and the given message.
	 */
	private void throwAIException(Throwable cause, String msg) throws KDException {
		throw new KDException(cause, new ErrorCode("###", msg), new Object[0]);
	}
}
