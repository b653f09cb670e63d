/*
 * Stand-in for the OpenPGP provider API (org.openintents.openpgp), which no registry serves, and
 * for the provider app behind it: only the requests the app sends, answered in-process with
 * Bouncy Castle (bcpg). The provider keeps one RSA key pair per account (user id), made on the
 * first encryption to it and kept as an armored secret key ring in the app's data dir
 * ("openpgp"). ENCRYPT writes an armored OpenPGP message to the account's keys; DECRYPT_VERIFY
 * reads it back with the account's secret key; GET_KEY_IDS lists the account's key ids. An
 * account with no (matching) key answers RESULT_CODE_USER_INTERACTION_REQUIRED with a
 * PendingIntent of the request (the provider would ask the user to make or import the key).
 */
package org.openintents.openpgp.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Date;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPKeyPair;
import org.bouncycastle.openpgp.PGPKeyRingGenerator;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.bc.BcPGPObjectFactory;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPDataEncryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;
import org.bouncycastle.openpgp.operator.bc.BcPGPKeyPair;
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyDataDecryptorFactory;
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyKeyEncryptionMethodGenerator;

public class OpenPgpApi {
	public static final String ACTION_ENCRYPT = "org.openintents.openpgp.action.ENCRYPT";
	public static final String ACTION_DECRYPT_VERIFY = "org.openintents.openpgp.action.DECRYPT_VERIFY";
	public static final String ACTION_GET_KEY_IDS = "org.openintents.openpgp.action.GET_KEY_IDS";
	public static final String RESULT_CODE = "result_code";
	public static final int RESULT_CODE_ERROR = 0;
	public static final int RESULT_CODE_SUCCESS = 1;
	public static final int RESULT_CODE_USER_INTERACTION_REQUIRED = 2;
	public static final String RESULT_INTENT = "intent";
	public static final String RESULT_ERROR = "error";

	private final Context context;
	/**
	 * Never used: requests are answered here in the calling process, while the real OpenPgpApi
	 * sends them over this binder to the provider's service.
	 */
	private final IBinder service;

	public OpenPgpApi(Context context, IBinder service) {
		this.context = context;
		this.service = service;
	}

	public Intent executeApi(Intent data, InputStream is, OutputStream os) {
		Intent result = new Intent();
		try {
			// Recipients come only from user ids. A key_ids extra, which the real API also accepts
			// for choosing keys, is ignored here. When no string array is present, one plain
			// string under the same name, or else the account name, stands in.
			String[] userIds = data.getStringArrayExtra("user_ids");
			if (userIds == null) {
				userIds = new String[] { data.hasExtra("user_ids") ? data.getStringExtra("user_ids") : data.getStringExtra("account_name") };
			}
			if (ACTION_ENCRYPT.equals(data.getAction())) {
				encrypt(userIds, is, os);
			} else if (ACTION_DECRYPT_VERIFY.equals(data.getAction())) {
				PGPSecretKeyRing ring = readKey(data.getStringExtra("account_name"));
				if (ring == null || !decrypt(ring, is, os)) {
					return userInteraction(data);
				}
			} else if (ACTION_GET_KEY_IDS.equals(data.getAction())) {
				long[] ids = new long[userIds.length];
				for (int i = 0; i < userIds.length; i++) {
					PGPSecretKeyRing ring = readKey(userIds[i]);
					if (ring == null) {
						return userInteraction(data);
					}
					ids[i] = ring.getPublicKey().getKeyID();
				}
				result.putExtra("key_ids", ids);
			} else {
				throw new IllegalArgumentException("request " + data.getAction() + " not supported");
			}
			result.putExtra(RESULT_CODE, RESULT_CODE_SUCCESS);
		} catch (Exception e) {
			result.putExtra(RESULT_CODE, RESULT_CODE_ERROR);
			result.putExtra(RESULT_ERROR, String.valueOf(e));
		}
		return result;
	}

	/** the answer that the provider needs the user: the request as a PendingIntent to start */
	private Intent userInteraction(Intent data) {
		Intent result = new Intent();
		result.putExtra(RESULT_CODE, RESULT_CODE_USER_INTERACTION_REQUIRED);
		result.putExtra(RESULT_INTENT, PendingIntent.getActivity(context, 0, new Intent(data), PendingIntent.FLAG_IMMUTABLE));
		return result;
	}

	private File keyFile(String userId) throws Exception {
		return new File(context.getDir("openpgp", Context.MODE_PRIVATE), URLEncoder.encode(userId, "UTF-8") + ".asc");
	}

	private PGPSecretKeyRing readKey(String userId) throws Exception {
		File file = keyFile(userId);
		if (!file.exists()) {
			return null;
		}
		try (InputStream in = PGPUtil.getDecoderStream(new FileInputStream(file))) {
			Object ring = new BcPGPObjectFactory(in).nextObject();
			if (!(ring instanceof PGPSecretKeyRing)) {
				throw new java.io.IOException("no key ring in " + file);
			}
			return (PGPSecretKeyRing) ring;
		}
	}

	/** the account's key ring, made (RSA 2048, self-certified to the user id) when it has none */
	private PGPSecretKeyRing key(String userId) throws Exception {
		PGPSecretKeyRing ring = readKey(userId);
		if (ring == null) {
			RSAKeyPairGenerator generator = new RSAKeyPairGenerator();
			generator.init(new RSAKeyGenerationParameters(BigInteger.valueOf(0x10001), new SecureRandom(), 2048, 80));
			PGPKeyPair pair = new BcPGPKeyPair(PGPPublicKey.RSA_GENERAL, generator.generateKeyPair(), new Date());
			ring = new PGPKeyRingGenerator(PGPSignature.POSITIVE_CERTIFICATION, pair, userId,
					new BcPGPDigestCalculatorProvider().get(HashAlgorithmTags.SHA1), null, null,
					new BcPGPContentSignerBuilder(PGPPublicKey.RSA_GENERAL, HashAlgorithmTags.SHA256), null)
					.generateSecretKeyRing();
			try (ArmoredOutputStream out = new ArmoredOutputStream(new FileOutputStream(keyFile(userId)))) {
				ring.encode(out);
			}
		}
		return ring;
	}

	private void encrypt(String[] userIds, InputStream is, OutputStream os) throws Exception {
		ByteArrayOutputStream plain = new ByteArrayOutputStream();
		for (int b; (b = is.read()) >= 0;) {
			plain.write(b);
		}
		ByteArrayOutputStream literal = new ByteArrayOutputStream();
		try (OutputStream out = new PGPLiteralDataGenerator().open(literal, PGPLiteralData.UTF8, "", plain.size(), new Date())) {
			out.write(plain.toByteArray());
		}
		PGPEncryptedDataGenerator generator = new PGPEncryptedDataGenerator(new BcPGPDataEncryptorBuilder(
				SymmetricKeyAlgorithmTags.AES_256).setWithIntegrityPacket(true).setSecureRandom(new SecureRandom()));
		for (String userId : userIds) {
			generator.addMethod(new BcPublicKeyKeyEncryptionMethodGenerator(key(userId).getPublicKey()));
		}
		// Output is always ASCII-armored here. The request's armor extra, which the real API
		// honours, is never read.
		ArmoredOutputStream armor = new ArmoredOutputStream(os);
		try (OutputStream out = generator.open(armor, literal.size())) {
			out.write(literal.toByteArray());
		}
		armor.close();
	}

	/** false when the message is for none of the ring's keys */
	private boolean decrypt(PGPSecretKeyRing ring, InputStream is, OutputStream os) throws Exception {
		BcPGPObjectFactory factory = new BcPGPObjectFactory(PGPUtil.getDecoderStream(is));
		Object o = factory.nextObject();
		PGPEncryptedDataList list = (PGPEncryptedDataList) (o instanceof PGPEncryptedDataList ? o : factory.nextObject());
		for (Object d : list) {
			PGPSecretKey secret = ring.getSecretKey(((PGPPublicKeyEncryptedData) d).getKeyID());
			if (secret != null) {
				PGPPublicKeyEncryptedData data = (PGPPublicKeyEncryptedData) d;
				InputStream clear = data.getDataStream(new BcPublicKeyDataDecryptorFactory(secret.extractPrivateKey(null)));
				InputStream text = ((PGPLiteralData) new BcPGPObjectFactory(clear).nextObject()).getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				for (int b; (b = text.read()) >= 0;) {
					out.write(b);
				}
				if (!data.verify()) {
					throw new IllegalStateException("message modified");
				}
				// Only the plaintext is written back. Unlike the real API, no signature or
				// decryption metadata extras are added to the result.
				os.write(out.toByteArray());
				return true;
			}
		}
		return false;
	}
}
