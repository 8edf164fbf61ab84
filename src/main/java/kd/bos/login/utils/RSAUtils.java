/*
 * Provides RSA key-pair generation, conversion between keys and Base64 or encoded bytes, and
 * encryption and decryption with BouncyCastle, which the static block registers on class load.
 * Cipher padding is PKCS#1 v1.5 unless the calling thread has set the OAEP flag through setOAEP.
 * So the flag must be set the same way on the thread that encrypts and the one that decrypts. Only
 * the three-argument decryptByKey takes its padding from an argument instead. Crypto methods wrap
 * failures in a KDException with the bos.EncryptException code and a localized text.
 */
package kd.bos.login.utils;

import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.sdk.annotation.SdkPublic;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * rsa非对称加密工具类
 *  若当前线程通过setOAEP设置为true，则使用RSA/ECB/OAEPPadding加密和解密。
 *
 */
@SdkPublic
public class RSAUtils {
	private static final String BOS_LOGIN = "bos-login";
	private static final String RSA_UTILS_1 = "RSAUtils_1";
	private static final String RSA_UTILS_2 = "RSAUtils_2";
	private static final String RSA_UTILS_9 = "RSAUtils_9";
	private static final String RSA_ECB_PCKCS1_PADDING = "RSA/ECB/PKCS1Padding";
	private static final String RSA_ECB_OAEP_PADDING = "RSA/ECB/OAEPPadding";
	
	private static final Logger logger = Logger.getLogger(RSAUtils.class);
	/**
	 * Code "bos.EncryptException" with a "%s" message template. Every KDException thrown in this
	 * class uses it, with a localized text argument.
	 */
	private static final ErrorCode ENCRYPT_Exception = bosException("EncryptException", "%s");
	/**
	 * Per-thread padding flag. A ThreadLocal keeps its value on its thread until changed, so a
	 * pooled thread keeps OAEP for later requests unless it is reset.
	 */
	private static ThreadLocal<Boolean> OAEPContext = new ThreadLocal<Boolean>();

	 private static final ErrorCode bosException(String errorCode, String message) {
		 return new ErrorCode("bos." + errorCode, message);
	 }
	 
	 /**
	  * The static block below must stay after this field. Static initializers run in text order,
	  * so placing the block first would register a null provider.
	  */
	 private static Provider provider = new BouncyCastleProvider();
	 
	 static {
		 Security.addProvider(provider);
	 }
	 
	/**
	 * 设置OAEP模式，本地线程有效
	 * @param isTrue
	 */
	public static void setOAEP(Boolean isTrue) {
		// Affects only the calling thread's later cipher calls.
		OAEPContext.set(isTrue);
	}
	
	/**
	 * 获取OAEP模式，本地线程记录
	 * @return
	 */
	public static boolean isOAEP() {
		// An unset flag, or setOAEP(null), means PKCS#1 v1.5.
		boolean isOAEP = false;
		if(OAEPContext.get()!=null) {
			isOAEP = OAEPContext.get();
		}
		return isOAEP;
	}
	
	/**
	 * 生成rsa秘钥
	 */
	public static KeyPair generateKeyPair() {
		try {
			SecureRandom random = new SecureRandom();
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA",provider);
			// Uses 2048 bits unless the current tenant sets rsa_generatekeypair_length. With no
			// RequestContext, the default is kept.
			Integer length = 2048;
			if(RequestContext.get()!=null) {
				length = SystemPropertyUtils.getInteger(RequestContext.get().getTenantId(), "rsa_generatekeypair_length", length);
			}
			generator.initialize(length,random);			
			return generator.generateKeyPair();
		} catch (Exception e) {
			// Any failure, including an unsupported length, is wrapped with RSAUtils_0.
			throw new KDException(e,ENCRYPT_Exception, ResManager.loadKDString("生成keypair错误 ", "RSAUtils_0", BOS_LOGIN));
		}
	}
	
	/**
	 * 生成字符串公钥
	 * @param keyPair
	 * @return
	 */
	public static String generateBase64PublicKey(KeyPair keyPair) throws KDException {
		if(keyPair == null) {
			throw new KDException(ENCRYPT_Exception,ResManager.loadKDString("参数KeyPair不能为空。", RSA_UTILS_1, BOS_LOGIN));
		}
		// The cast requires an RSA key and sits outside any try, so a different key type throws
		// ClassCastException unwrapped. getEncoded gives the X.509 form that getPublicKeyBase64
		// reads back.
		PublicKey publicKey = (RSAPublicKey) keyPair.getPublic();
		return new String(Base64.encodeBase64(publicKey.getEncoded()));
	}
	
	/**
	 * 生成秘钥
	 * @param keys
	 * @return
	 */
	public static String generateBase64Key(byte[] keys) throws KDException {
		if(keys == null) {
			throw new KDException(ENCRYPT_Exception,ResManager.loadKDString("参数keys不能为空", RSA_UTILS_2, BOS_LOGIN));
		}
		// Encodes any byte array, such as a private key's getEncoded output, as Base64 text.
		return new String(Base64.encodeBase64(keys));
	}
	
	/**
	 * base64解码
	 * @param string
	 * @param keyPair
	 * @return
	 */
	public static String decryptBase64(String string, KeyPair keyPair) {
		// The string becomes bytes, and the plaintext becomes text, using the platform default
		// charset. A null string throws before the key check.
		return new String(decryptByPrivateKey(keyPair, Base64.decodeBase64(string.getBytes())));
	}
	
	/**
	 * 使用私钥解密
	 * @param keyPair
	 * @param byteArray
	 * @return
	 */
	private static byte[] decryptByPrivateKey(KeyPair keyPair, byte[] byteArray) {
		try {
			if(keyPair == null) {
				throw new KDException(ENCRYPT_Exception,ResManager.loadKDString("参数KeyPair不能为空。", RSA_UTILS_1, BOS_LOGIN));
			}			
			Cipher cipher = Cipher.getInstance(getRSAPadding(),provider);
			PrivateKey privateKey = keyPair.getPrivate();
			cipher.init(Cipher.DECRYPT_MODE,privateKey);
			// doFinal throws when the data was encrypted with the other padding, for example OAEP
			// ciphertext under the default PKCS#1 flag. That failure surfaces as RSAUtils_3.
			byte[] plainText = cipher.doFinal(byteArray);
			return plainText;
		} catch (KDException e) {
			// Rethrowing here keeps the null-key message instead of wrapping it as the generic
			// RSAUtils_3 error.
			throw e;			
		} catch (Exception e) {
			throw new KDException(e,ENCRYPT_Exception, ResManager.loadKDString("decryptByPrivateKey错误", "RSAUtils_3"
					, BOS_LOGIN));
		}
	}

	private static String getRSAPadding(){
		// Read on every call, so the padding follows the flag of the thread running the cipher.
		if(isOAEP()){
			return RSA_ECB_OAEP_PADDING;
		}else{
			return RSA_ECB_PCKCS1_PADDING;
		}

	}
	
	/**
	 * 非对称解密，使用公钥或者私钥解密
	 * @param keys
	 * @param byteArray
	 * @return
	 */
	public static byte[] decryptByKey(Key keys, byte[] byteArray) {
		try {
			// Accepts a public or a private key, matching encryptByKey.
			if(keys == null) {
				throw new KDException(ENCRYPT_Exception, ResManager.loadKDString("参数keys不能为空", RSA_UTILS_2
						, BOS_LOGIN));
			}			
			Cipher cipher = Cipher.getInstance(getRSAPadding(),provider);			
			cipher.init(Cipher.DECRYPT_MODE,keys);			
			byte[] plainText = cipher.doFinal(byteArray);			
			return plainText;
		} catch (KDException e) {
			throw e;
		} catch (Exception e) {
			throw new KDException(e,ENCRYPT_Exception, ResManager.loadKDString("decryptByKey错误", "RSAUtils_4"
					, BOS_LOGIN));
		}
	}
	
	
	/**
	 * 使用私钥解密
	 * 
	 * @param keys
	 * @param byteArray
	 * @return
	 */
	private static byte[] decryptByPrivateKey(byte[] keys, byte[] byteArray) {
		try {
			if(keys == null) {
				throw new KDException(ENCRYPT_Exception, ResManager.loadKDString("参数keys不能为空", RSA_UTILS_2
						, BOS_LOGIN));
			}			
			Cipher cipher = Cipher.getInstance(getRSAPadding(),provider);
			// The bytes must be a PKCS#8 encoding. A parse failure comes back as RSAUtils_12 from
			// getPrivateKey and is rethrown as is.
			PrivateKey privateKey = getPrivateKey(keys);
			cipher.init(Cipher.DECRYPT_MODE,privateKey);
			byte[] plainText = cipher.doFinal(byteArray);			
			return plainText;
		} catch (KDException e) {
			throw e;
		}catch (Exception e) {
			throw new KDException(e,ENCRYPT_Exception, ResManager.loadKDString("decryptByPrivateKey错误", "RSAUtils_3"
					, BOS_LOGIN));
		}
	}
	
	/**
	 * 秘钥加密
	 * @param keyPair
	 * @param byteArray
	 * @return
	 */
	public static byte[] encryptByPublickKey(KeyPair keyPair, byte[] byteArray) {
		try {
			if(keyPair == null) {
				throw new KDException(ENCRYPT_Exception, ResManager.loadKDString("参数KeyPair不能为空。", RSA_UTILS_1
						, BOS_LOGIN));
			}			
			Cipher cipher = Cipher.getInstance(getRSAPadding(),provider);
			PublicKey publicKey = keyPair.getPublic();
			cipher.init(Cipher.ENCRYPT_MODE,publicKey);
			// PKCS#1 v1.5 limits input to the key size in bytes minus 11, e.g. 256 - 11 = 245
			// bytes for a 2048-bit key. Longer input fails and is reported as RSAUtils_5.
			return cipher.doFinal(byteArray);
		} catch (KDException e) {
			throw e;
		}catch (Exception e) {
			throw new KDException(e,ENCRYPT_Exception, ResManager.loadKDString("encryptByPublickKey错误", "RSAUtils_5"
					, BOS_LOGIN));
		}
	}
	
	/**
	 * 使用私钥加密
	 * @param keyPair
	 * @param byteArray
	 * @return
	 */
	public static byte[] encryptByPrivateKey(KeyPair keyPair, byte[] byteArray) {
		try {
			if(keyPair ==null) {
				throw new KDException(ENCRYPT_Exception, ResManager.loadKDString("参数KeyPair不能为空。", RSA_UTILS_1
						, BOS_LOGIN));
			}			
			Cipher cipher = Cipher.getInstance(getRSAPadding(),provider);			
			PrivateKey privateKey = keyPair.getPrivate();
			// Under PKCS#1 padding, output from the private key can be read with decryptByKey and
			// the matching public key.
			cipher.init(Cipher.ENCRYPT_MODE,privateKey);
			return cipher.doFinal(byteArray);
		} catch (KDException e) {
			throw e;
		}catch (Exception e) {
			throw new KDException(e,ENCRYPT_Exception, ResManager.loadKDString("encryptByPrivateKey错误", "RSAUtils_6"
					, BOS_LOGIN));
		}
	}

	/**
	 * 非对称加密，使用公钥或者私钥加密
	 * @param keys
	 * @param byteArray
	 * @return
	 */
	public static byte[] encryptByKey(Key keys, byte[] byteArray) {
		try {
			if(keys == null) {
				throw new KDException(ENCRYPT_Exception, ResManager.loadKDString("参数keys不能为空", RSA_UTILS_2
						, BOS_LOGIN));
			}			
			Cipher cipher = Cipher.getInstance(getRSAPadding(),provider);
			// The same input size limits apply as in encryptByPublickKey.
			cipher.init(Cipher.ENCRYPT_MODE,keys);			
			return cipher.doFinal(byteArray);
		} catch (KDException e) {
			throw e;
		} catch (Exception e) {
			throw new KDException(e,ENCRYPT_Exception, ResManager.loadKDString("encryptByKey错误", "RSAUtils_7"
					, BOS_LOGIN));
		}
	}
	
	/**
	 * 使用私钥加密
	 * @param keys
	 * @param byteArray
	 * @return
	 */
	public static byte[] encryptByPrivateKey(byte[] keys, byte[] byteArray) {
		try {
			if(keys == null) {
				throw new KDException(ENCRYPT_Exception, ResManager.loadKDString("参数keys不能为空", RSA_UTILS_2
						, BOS_LOGIN));
			}			
			Cipher cipher = Cipher.getInstance(getRSAPadding(),provider);
			// Parses the PKCS#8 bytes through getPrivateKey. Its own RSAUtils_12 error passes
			// through the KDException catch unchanged.
			cipher.init(Cipher.ENCRYPT_MODE,getPrivateKey(keys));
			return cipher.doFinal(byteArray);
		} catch (KDException e) {
			throw e;
		} catch (Exception e) {
			throw new KDException(e,ENCRYPT_Exception, ResManager.loadKDString("encryptByprivateKey错误", "RSAUtils_8"
					, BOS_LOGIN));
		}
	}
	
	
	/**
	 * 获取公钥对象,字符串密码
	 * @param key 公钥字符串
	 * @return
	 */
	public static PublicKey getPublicKey(String key) throws KDException{
		try {
			if(key == null) {
				throw new KDException(ENCRYPT_Exception, ResManager.loadKDString("参数key不能为空", RSA_UTILS_9
						, BOS_LOGIN));
			}			
			// Uses the string's bytes directly, without Base64 decoding. getPublicKeyBase64
			// handles Base64 text.
			byte[] keyBytes = key.getBytes();
			X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
			// KeyFactory is taken from the installed providers in preference order, not from the
			// provider field that the ciphers use.
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			PublicKey publicKey = keyFactory.generatePublic(keySpec);			
			return publicKey;
		} catch (KDException e) {
			throw e;
		} catch (Exception e) {
			throw new KDException(e,ENCRYPT_Exception, ResManager.loadKDString("getPublicKey错误", "RSAUtils_10"
					, BOS_LOGIN));
		}		
	}
	
	/**
	 * 获取公钥对象
	 * 
	 * @param keyBytes
	 * @return
	 */
	public static PublicKey getPublicKey(byte[] keyBytes) throws KDException{
		try {
			// No null check: a null array fails inside the try and is reported as RSAUtils_10.
			X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			PublicKey publicKey = keyFactory.generatePublic(keySpec);			
			return publicKey;
		} catch (Exception e) {
			throw new KDException(e,ENCRYPT_Exception, ResManager.loadKDString("getPublicKey错误", "RSAUtils_10"
					, BOS_LOGIN));
		}
	}
	
	/**
	 * 获取公钥对象,base64格式密码
	 * @param key
	 * @return
	 */
	public static PublicKey getPublicKeyBase64(String key) throws KDException {
		try {
			if(key == null) {
				// The generic catch below also catches this KDException. So a null key is reported
				// as RSAUtils_11, with this exception wrapped inside.
				throw new KDException(ENCRYPT_Exception, ResManager.loadKDString("参数key不能为空", RSA_UTILS_9
						, BOS_LOGIN));
			}
			byte[] keyBytes = Base64.decodeBase64(key);
			X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			PublicKey publicKey = keyFactory.generatePublic(keySpec);			
			return publicKey;
		} catch (Exception e) {
			throw new KDException(e,ENCRYPT_Exception, ResManager.loadKDString("getPublicKeyBase64错误", "RSAUtils_11"
					, BOS_LOGIN));
		}		
	}
		
	/**
	 * 获取私钥对象
	 * @param key base64格式私钥
	 * @return
	 */
	public static PrivateKey getPrivateKey(String key) throws KDException{
		try {
			// No explicit null check. Any decode or parse failure, including a key that is not
			// PKCS#8, is reported as RSAUtils_12.
			byte[] keyBytes = Base64.decodeBase64(key);
			PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyBytes);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			PrivateKey privateKey = keyFactory.generatePrivate(keySpec);
			return privateKey;
		} catch (Exception e) {
			throw new KDException(e,ENCRYPT_Exception, ResManager.loadKDString("getPrivateKey错误", "RSAUtils_12"
					, BOS_LOGIN));
		}
	}

	public static PrivateKey getPrivateKey(byte[] keyBytes) throws KDException{
		try {
			// Same parsing as the String overload, without the Base64 step.
			// encryptByPrivateKey(byte[]) and the private byte-array decrypt rely on it.
			PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyBytes);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			PrivateKey privateKey = keyFactory.generatePrivate(keySpec);
			return privateKey;
		} catch (Exception e) {
			throw new KDException(e,ENCRYPT_Exception, ResManager.loadKDString("getPrivateKey错误", "RSAUtils_12"
					, BOS_LOGIN));
		}
	}
	
	/**
	 * 获取私钥对象，base64格式密码
	 * @param key
	 * @return
	 */
	public static PrivateKey getPrivateKeyBase64(String key) throws KDException{
		PrivateKey privateKey = null;
		try {
			if(key == null) {
				// Caught again by the generic catch below, so a null key surfaces as RSAUtils_13
				// wrapping this exception.
				throw new KDException(ENCRYPT_Exception, ResManager.loadKDString("参数key不能为空", RSA_UTILS_9
						, BOS_LOGIN));
			}			
			byte[] keyBytes = Base64.decodeBase64(key);
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            privateKey = keyFactory.generatePrivate(keySpec);	           
            return privateKey;
		} catch (Exception e) {
			throw new KDException(e,ENCRYPT_Exception, ResManager.loadKDString("getPrivateKeyBase64错误", "RSAUtils_13"
					, BOS_LOGIN));
		}
		
	}

	/**
	 * 非对称解密，rsaPadding传入oaep时使用RSA/ECB/OAEPPadding
	 * @param keys
	 * @param byteArray
	 * @param rsaPadding
	 * @return
	 */
	public static byte[] decryptByKey(Key keys, byte[] byteArray,String rsaPadding) {
		try {
			if(keys == null) {
				throw new KDException(ENCRYPT_Exception, ResManager.loadKDString("参数keys不能为空", RSA_UTILS_2
						, BOS_LOGIN));
			}
			// Padding comes from the argument and ignores the thread flag.
			Cipher cipher = Cipher.getInstance(getRSAPadding(rsaPadding),provider);
			cipher.init(Cipher.DECRYPT_MODE,keys);
			byte[] plainText = cipher.doFinal(byteArray);
			return plainText;
		} catch (KDException e) {
			throw e;
		} catch (Exception e) {
			throw new KDException(e,ENCRYPT_Exception, ResManager.loadKDString("decryptByKey错误", "RSAUtils_4"
					, BOS_LOGIN));
		}
	}

	private static String getRSAPadding(String rsaPadding){
		// Only the exact lowercase "oaep" selects OAEP. "OAEP", null or any other value gives
		// PKCS#1 v1.5.
		if("oaep".equals(rsaPadding)){
			return RSA_ECB_OAEP_PADDING;
		}else{
			return RSA_ECB_PCKCS1_PADDING;
		}

	}

}
