package com.ibm.jsse2;

import com.ibm.crypto.pkcs11impl.provider.PKCS11DSAPrivateKey;
import com.ibm.crypto.pkcs11impl.provider.PKCS11RSAPrivateKey;

import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.RSAPrivateKey;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class is a factory for Cipher, KeyPairGenerator, SecureRandom,
 * Signature, and MessageDigest objects. It chooses a Provider from the
 * operating system, the Java vendor and the installed providers, and
 * remembers the choice for later requests.
 *
 */
final class CryptoFactory 
{
	private static final Debug debug = Debug.getInstance(unscramble(""));

	// single shared secure random implementation
	private static SecureRandom sharedRandom = null;

	// map the transformation (String) to the name of the provider (String)
	private static Map<String, String> cipherProviders = Collections.synchronizedMap(new HashMap<String, String>());
	// map the key pair algorithm (String) to its KeyPairGenerator
	private static Map<String, KeyPairGenerator> keyPairGenerators = Collections.synchronizedMap(new HashMap<String, KeyPairGenerator>());
	static final String javaVendor = System.getProperties().getProperty(unscramble(""), "");
	static final String osName = System.getProperties().getProperty(unscramble(""), "");

	// true only for certain operating systems combined with certain Java vendors
	static final boolean useNativeProvider = (
		(osName.equals(unscramble("")) || osName.equals(unscramble("")) ||
		osName.equals(unscramble("")))
		&& (javaVendor.equals(unscramble("")) ||
		javaVendor.equals(unscramble("")))
		);
	static final String STR_1 = "";
	static final String STR_2 = "";
	static final String STR_3 = "";
	static final String STR_4 = "";
	static final String STR_5 = "";
	static final String STR_6 = "";
	static final String STR_7 = "";
	static final String STR_8 = "";
	static final String STR_9 = "";
	static final String STR_10 = "";
	static final String STR_11 = "";
	static final String STR_12 = "";

	private CryptoFactory()
	{

	} // CryptoFactory

	/**
	* Create a cipher based on the transformation.
	* Transformation describes the requested operation (or set of operations) 
	* to be performed on the input, in the form of a string of the form: 
	* "algorithm/mode/padding", e.g. "DES/CFB8/NoPadding" 
	* 
	* @param transformation The transformation (algorithm/mode/padding) you 
	* 		require for the Cipher.
	* 
	* @return A Cipher object for the given transformation.
	*
	*/
	static Cipher createCipher(String transformation)
			throws NoSuchAlgorithmException 
	{
		Cipher _cipher = null;       
		/* look in the cipherProvider HashMap to see if this transformation has
		* already been used, if so, obtain the Provider off of it and create a 
		* cipher object for this transformation of that Provider. If no 
		* transformation can be found, see the method below to see where the 
		* provider is obtained from, and store it in the CipherProvider for next use.
		*/
		if (cipherProviders.containsKey(transformation)) 
		{
			try 
			{
				// this will throw an exception if it doesn't work
				// catch the exception in the catch clause right after this
				_cipher = Cipher.getInstance(transformation, cipherProviders.get(transformation));
				if (debug != null && Debug.isOn(unscramble("")))             
					System.out.println(unscramble("")+transformation+unscramble("")+_cipher.getProvider().getName());   
			}
			catch (Exception e) 
			{
				String errorString = 
					unscramble("")+transformation+unscramble("");
				System.out.println(errorString);
				throw new NoSuchAlgorithmException(errorString);
			}
			return _cipher;
		} // if it contains the key transformation 
		else 
		{
			/* this is the first time we are using this particular
			* transformation, so we need to first find a provider that has it
			*/
			if (JsseProvider.useDefaultProviderOnly()) 
			{
				return createCipherDefault(transformation);
			} // if only the default provider may be used
			else 
			{
				if (useNativeProvider) 
				{
					if (Security.getProvider(unscramble("")) == null) 
					{
						return createCipherDefault(transformation);
					}
					else 
					{
						return createCipherWithProvider(transformation, unscramble(""));
					}
				} // end if use native provider
				else 
				{
					if (Security.getProvider(unscramble("")) == null) 
					{
						return createCipherDefault(transformation);
					}
					else 
					{
						return createCipherWithProvider(transformation, unscramble(""));
					}
				} // end if provider available
			} // end else if not restricted to the default provider
		} // end else
	} // createCipher()

	/** Helper method to create cipher when you have to go to the default Provider
	* It will get the cipher, put it into the HashMap, and then return it
	* 
	* @param transformation The transformation for which the Cipher 
	* 		is needed.
	* 
	* @return A Cipher object for the given transformation.
	*  
	*/
	private static Cipher createCipherDefault(String transformation)
			throws NoSuchAlgorithmException 
	{
		Cipher _cipher = null;
		try 
		{
			// this will throw an exception if it doesn't work, check the
			// catch on this section of the code
			_cipher = Cipher.getInstance(transformation, JsseProvider.getDefaultProviderName());
			if (debug != null && Debug.isOn(unscramble("")))             
				System.out.println(unscramble("")+transformation+
					unscramble("")+JsseProvider.getDefaultProviderName());   
			cipherProviders.put(transformation, JsseProvider.getDefaultProviderName());
		} 
		catch (Exception e) 
		{
			String errorString = unscramble("")+transformation+
				unscramble("");
			throw new NoSuchAlgorithmException(errorString);
		}
		return _cipher;
	} // end createCipherDefault()

	/** Helper method to create cipher with a given Provider.
	* It will get the cipher, put it into the HashMap, and then return it
	* 
	* @param transformation The transformation for which the Cipher 
	* 		is needed.
	* @param providerName Name of the provider the cipher is needed for.
	* 
	* @return A Cipher object for the given transformation and the 
	* 		provider.
	*/
	private static Cipher createCipherWithProvider(String transformation, 
			String providerName) throws NoSuchAlgorithmException 
	{
		Cipher _cipher = null;
		try 
		{
			//  this will throw an exception if it doesn't work
			//  catch the exception in the catch clause right after this
			_cipher = Cipher.getInstance(transformation, providerName);
			if (debug != null && Debug.isOn(unscramble("")))             
				System.out.println(unscramble("")+transformation+unscramble("")+providerName);   
			// the next chunk of code determines if a cipher we want to
			// use is really runnable or not
			if (transformation.equals(unscramble("")) 
				|| (transformation.equals(
				unscramble(""))))
			{
				// check to see we can encrypt, simple test
				try 
				{
					byte[] initValue = new byte[] {
						0,1,2,3,4,5,6,7
					};
					SecureRandom rand = createSecureRandom(
						unscramble(""));
					SecretKeySpec kspec;
					if (transformation.equals(unscramble("")))
					{
						byte[] keyValue = new byte[] {
							0,1,2,3,4,5,6,7
						};
						kspec = new SecretKeySpec(keyValue, unscramble(""));
					}
					else 
					{ 
						byte[] keyValue = new byte[] {
							0,1,2,3,4,5,6,7,0,1,2,3,4,5,6,7,0,1,2,3,4,5,6,7
						};

						kspec = new SecretKeySpec(keyValue, unscramble(""));
					}
					IvParameterSpec ivSpec = new IvParameterSpec(initValue);
					_cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, kspec, ivSpec, rand); 
					_cipher.doFinal();
				} 
				catch (Exception e) 
				{
					if (debug != null && Debug.isOn(unscramble("")))             
						System.out.println(unscramble("")+transformation+ 
							unscramble("")+providerName);
					// fall back to the default provider
					_cipher = createCipherDefault(transformation);
					return _cipher;
				}
			}

			cipherProviders.put(transformation, providerName);
			return _cipher;
		}
		catch (Exception e) 
		{
			// fall back to the default provider
			_cipher = createCipherDefault(transformation);
			return _cipher;
		}
	} // createCipherWithProvider()

	/**
	* Returns a Cipher object of the appropriate type and provider.
	* based on the provided key.
	*
	* @param transformation 	The transformation (algorithm/mode/padding) 
	* 			you require for the Cipher.
	* @param key 			The PrivateKey you are requesting the Cipher
	* 			object for.
	* 
	* @return A Cipher object for the requested transformation and the
	* 	provider of the key.
	* 
	*/
	static Cipher getCipher(String transformation, PrivateKey key) 
			throws NoSuchAlgorithmException 
	{
		Cipher _cipher = null;
		String _keyType = key.getAlgorithm();
		try 
		{
			String _providerName;
			// see if it is an rsa key
			if (_keyType.equalsIgnoreCase(unscramble(""))) 
			{
				// see if its a pkcs11 key
				if (key instanceof PKCS11RSAPrivateKey) 
				{
					_providerName = unscramble("");
					// not allowed when only the default provider may be used
					if (JsseProvider.useDefaultProviderOnly()) 
					{
						String _mes = unscramble("");
						throw new NoSuchAlgorithmException(_mes);
					}
				}
				// see if its an RSA key
				else if (key instanceof RSAPrivateKey) 
				{
					if (useNativeProvider) 
					{
						if (key.getClass().getName().equals(unscramble(""))) 
						{
							_providerName = unscramble("");
							// not allowed when only the default provider may be used
							if (JsseProvider.useDefaultProviderOnly()) 
							{
								String _mes = unscramble("");
								throw new NoSuchAlgorithmException(_mes);
							}
						}
						else
						{
							_providerName = JsseProvider.getDefaultProviderName();
						}
					} // end if use native provider
					else
					{
						_providerName = JsseProvider.getDefaultProviderName();
					}
				} // end else if its a RSAPrivateKey object
				else 
				{
					String _mes = unscramble("")+key;
					throw new NoSuchAlgorithmException(_mes);
				}
				_cipher = Cipher.getInstance(transformation, _providerName);
			} // end if rsa key
			else 
			{ // DSA KEY
				// see if its a pkcs11 key
				if (key instanceof PKCS11DSAPrivateKey) 
				{
					_providerName = unscramble("");
					// not allowed when only the default provider may be used
					if (JsseProvider.useDefaultProviderOnly()) 
					{
						String _mes = unscramble("");
						throw new NoSuchAlgorithmException(_mes);
					}
				}
				// see if its an DSA key
				else if (key instanceof DSAPrivateKey) 
				{
					_providerName = JsseProvider.getDefaultProviderName();
				}
				// see if the key is of the one accepted class
				else if (key.getClass().getName().equals(
					unscramble(""))) 
				{
					_providerName = unscramble("");
					// not allowed when only the default provider may be used
					if (JsseProvider.useDefaultProviderOnly()) 
					{
						String _mes = unscramble("");
						throw new NoSuchAlgorithmException(_mes);
					}
				}

				else 
				{ // must have been something else other than a DSAPrivateKey at this stage
					String _mes = unscramble("")+key;
					throw new NoSuchAlgorithmException(_mes);
				}
				// make the cipher from the key
				_cipher = Cipher.getInstance(transformation, _providerName);
			} // end else its a DSA key
			if (debug != null && Debug.isOn(unscramble("")))             
				System.out.println(unscramble("")+_keyType+unscramble("")+_providerName);   
		} 
		catch (Exception e) 
		{
			String errorString = unscramble("")+transformation+unscramble("");
			//If debugging is on, turn on the error to the console.
			if (debug != null && Debug.isOn(unscramble(""))) 
			{
				if (e.getMessage() != null)
					System.out.println(e.getMessage());
				System.out.println(errorString);
			}
			throw new NoSuchAlgorithmException(errorString);
		}
		return _cipher;
	} // end getCipher()

	/**
	* Returns a Signature object of the appropriate type.
	*
	* @param signatureAlgorithm The signature algorithm you 
	* 			require from the signature.
	* 
	* @return A Signature object for the requested algorithm.
	*/
	static Signature createSignature(String signatureAlgorithm) throws NoSuchAlgorithmException 
	{
		Signature _signature = null;
		try 
		{
			_signature = Signature.getInstance(signatureAlgorithm, JsseProvider.getDefaultProviderName());
			if (debug != null && Debug.isOn(unscramble("")))             
				System.out.println(unscramble("")+signatureAlgorithm+
					unscramble("")+JsseProvider.getDefaultProviderName());   
		} 
		catch (Exception e) 
		{
			String errorString = unscramble("")+signatureAlgorithm+
				unscramble("")+JsseProvider.getDefaultProviderName();
			throw new NoSuchAlgorithmException(errorString);
		}
		return _signature;
	} // end createSignature()

	static Signature getSignature(PrivateKey key, String signatureAlgorithm) 
			throws NoSuchAlgorithmException 
	{
		Signature _signature = null;
		String _keyType = key.getAlgorithm();
		try 
		{
			String _providerName;
			// see if it is an rsa key
			if (_keyType.equalsIgnoreCase(unscramble(""))) 
			{
				// see if its a pkcs11 key
				if (key instanceof PKCS11RSAPrivateKey) 
				{
					_providerName = unscramble("");
					// not allowed when only the default provider may be used
					if (JsseProvider.useDefaultProviderOnly()) 
					{
						String _mes = unscramble("");
						throw new NoSuchAlgorithmException(_mes);
					}
				}
				// see if its an RSA key
				else if (key instanceof RSAPrivateKey) 
				{
					if (useNativeProvider) 
					{
						if (key.getClass().getName().equals(unscramble(""))) 
						{
							_providerName = unscramble("");
							// not allowed when only the default provider may be used
							if (JsseProvider.useDefaultProviderOnly()) 
							{
								String _mes = unscramble("");
								throw new NoSuchAlgorithmException(_mes);
							}
						}
						else
						{
							_providerName = JsseProvider.getDefaultProviderName();
						}
					} // end if use native provider
					else
					{
						_providerName = JsseProvider.getDefaultProviderName();
					}
				} // end else if its a RSAPrivateKey object
				else 
				{
					String _mes = 
						unscramble("")+key;
					throw new NoSuchAlgorithmException(_mes);
				}
			} // end if rsa key
			else 
			{ // DSA KEY
				// see if its a pkcs11 key
				if (key instanceof PKCS11DSAPrivateKey) 
				{
					_providerName = unscramble("");
					// not allowed when only the default provider may be used
					if (JsseProvider.useDefaultProviderOnly()) 
					{
						String _mes = unscramble("");
						throw new NoSuchAlgorithmException(_mes);
					}
				}
				// see if its an DSA key
				else if (key instanceof DSAPrivateKey) 
				{
					_providerName = JsseProvider.getDefaultProviderName();
				}
				// see if the key is of the one accepted class
				else if (key.getClass().getName().equals
								(unscramble(""))) 
				{
					_providerName = unscramble("");
					// not allowed when only the default provider may be used
					if (JsseProvider.useDefaultProviderOnly()) 
					{
						String _mes = unscramble("");
						throw new NoSuchAlgorithmException(_mes);
					}
				}
				else 
				{ // must have been something else other than a DSAPrivateKey at this stage
					String _mes = unscramble("")+key;
					throw new NoSuchAlgorithmException(_mes);
				}
			} // end else its a DSA key
			// get the signature
			_signature = Signature.getInstance(signatureAlgorithm, _providerName);
			if (debug != null && Debug.isOn(unscramble("")))             
				System.out.println(unscramble("")+signatureAlgorithm+
					unscramble("")+_providerName);   
			return _signature;
		} 
		catch (Exception e) 
		{
			String errorString = unscramble("")+signatureAlgorithm+
				unscramble("")+JsseProvider.getDefaultProviderName();
			if (debug != null && Debug.isOn(unscramble(""))) 
			{
				if (e.getMessage() != null)
					System.out.println(e.getMessage());
				System.out.println(errorString);
			}
			throw new NoSuchAlgorithmException(errorString);
		}
	} // end getSignature()
	/**
	* Returns a MessageDigest object from the default provider.
	*
	* @return A MessageDigest object.
	*/
	static MessageDigest createMessageDigest() 
	{
		return createMessageDigestWithProvider(unscramble(""), JsseProvider.getDefaultProviderName());
	} // end createMessageDigest()
	/**
	* Returns a MessageDigest object, from the native provider when it
	* is to be used and installed and more than the default provider may
	* be used, else from the default provider.
	* 
	* @return A MessageDigest object.
	*/
	static MessageDigest createMessageDigestDefault() 
	{
		// If use native provider if true
		if (useNativeProvider) 
		{
			if (Security.getProvider(unscramble("")) == null) 
				return createMessageDigestWithProvider(unscramble(""), JsseProvider.getDefaultProviderName());
			else 
			{
				if (JsseProvider.useDefaultProviderOnly()) 
					return createMessageDigestWithProvider(unscramble(""), JsseProvider.getDefaultProviderName());
				return createMessageDigestWithProvider(unscramble(""), unscramble(""));
			}
		}
		else 
		{
			return createMessageDigestWithProvider(unscramble(""), JsseProvider.getDefaultProviderName());
		}
	} // end createMessageDigestDefault()
	/**
	* Helper method to create message digest with the given provider.
	* 
	* @param digestType The digest algorithm.
	* @param providerName Provider name for the MessageDigest you are setting
	* up.
	* 
	* @return A MessageDigest object for the requested 
	* 		algorithm.
	*/
	private static MessageDigest createMessageDigestWithProvider(
			String digestType, String providerName) 
	{ 
		MessageDigest messageDigest = null;
		try 
		{
			// initialize the MessageDigest object
			messageDigest = MessageDigest.getInstance(digestType, providerName);
			if (debug != null && Debug.isOn(unscramble("")))             
				System.out.println(unscramble("")+digestType+
					unscramble("")+providerName);  
			// return the MessageDigest object
			return messageDigest;
		} 
		catch (NoSuchAlgorithmException nsae) 
		{
			String _mes = unscramble("")+digestType+
				unscramble("")+providerName;
			if (debug != null && Debug.isOn(unscramble("")))             
				System.out.println(_mes);
			throw new RuntimeException(unscramble("")+digestType+unscramble(""), nsae);
		} // end NoSuchAlgorithmException
		catch (NoSuchProviderException nspe) 
		{
			String _mes = unscramble("")+providerName;
			if (debug != null && Debug.isOn(unscramble("")))             
				System.out.println(_mes);
			throw new RuntimeException(unscramble("")+providerName, nspe);
		} // end NoSuchProviderException
	} // end createMessageDigestWithProvider()

	/**
	* Returns a KeyPairGenerator object of the appropriate type.
	*
	* @param keyPairAlgorithm The type of key pair you 
	* are requesting from the generator.
	* 
	* @return A KeyPairGenerator object for the requested 
	* 		algorithm.
	*/
	static KeyPairGenerator createKeyPairGenerator(String keyPairAlgorithm) 
			throws NoSuchAlgorithmException 
	{
		KeyPairGenerator _keyPairGenerator = null;
		if (keyPairGenerators.containsKey(keyPairAlgorithm)) 
		{
			_keyPairGenerator = keyPairGenerators.get(keyPairAlgorithm);
			if (debug != null && Debug.isOn(unscramble("")))             
				System.out.println(unscramble("")
					+keyPairAlgorithm+unscramble("")+_keyPairGenerator.getProvider().getName());  
		} // end if it contains the pair
		else 
		{
			/* this is the first time we are using this particular
			* algorithm, so we need to first find a provider that has it
			*/
			if (JsseProvider.useDefaultProviderOnly()) 
			{
				return createKeyPairGeneratorDefault(keyPairAlgorithm);
			} // only the default provider may be used
			else 
			{
				// if use native provider property is set, then use native provider
				if (useNativeProvider) 
				{
					// if provider not available go with default
					if (Security.getProvider(unscramble("")) == null) 
					{
						return createKeyPairGeneratorDefault(keyPairAlgorithm);
					} 
					else 
					{
						return createKeyPairGeneratorWithProvider(keyPairAlgorithm, 
							unscramble(""));
					}
				} // end if use native provider
				else 
				{
					if (Security.getProvider(unscramble("")) == null) 
					{
						return createKeyPairGeneratorDefault(keyPairAlgorithm);
					} 
					else 
					{
						return createKeyPairGeneratorWithProvider(keyPairAlgorithm, 
							unscramble(""));
					}
				} // end if provider available
			}
		}
		return _keyPairGenerator;
	} // createKeyPairGenerator()

	/** Helper method to create KeyPairGenerator when you have to go to the
	* default Provider.  
	* 
	* @param keyPairAlgorithm The type of key pair you 
	* are requesting from the generator.
	* 
	* @return A KeyPairGenerator object for the requested 
	* 		algorithm and provider.
	*/
	private static KeyPairGenerator createKeyPairGeneratorDefault(
			String keyPairAlgorithm) throws NoSuchAlgorithmException 
	{
		KeyPairGenerator _keyPairGenerator = null;
		try 
		{
			_keyPairGenerator = 
				KeyPairGenerator.getInstance(keyPairAlgorithm, JsseProvider.getDefaultProviderName());
			if (debug != null && Debug.isOn(unscramble("")))             
				System.out.println(unscramble("")+
					keyPairAlgorithm+unscramble("")+JsseProvider.getDefaultProviderName());  
			keyPairGenerators.put(keyPairAlgorithm, _keyPairGenerator);
		} 
		catch (Exception e) 
		{
			String _errorString = unscramble("")
				+keyPairAlgorithm+unscramble("")+JsseProvider.getDefaultProviderName();
			throw new NoSuchAlgorithmException(_errorString);
		} // end Exception
		return _keyPairGenerator;
	} // end createKeyPairGeneratorDefault()

	/**
		* Helper method to create KeyPairGenerator when you know you have to go to a certain
	* Provider.  
	* 
	* @param keyPairAlgorithm The type of key pair you 
	* are requesting from the generator.
	* 
	* @param providerName	The name of provider used for the object.
	* 
	* @return A KeyPairGenerator object for the requested 
	* 		algorithm and provider.
	*/
	private static KeyPairGenerator createKeyPairGeneratorWithProvider(
			String keyPairAlgorithm, String providerName) throws NoSuchAlgorithmException 
	{
		KeyPairGenerator _keyPairGenerator = null;
		// Initialize the KeyPairGenerator
		try 
		{
			_keyPairGenerator = 
				KeyPairGenerator.getInstance(keyPairAlgorithm, providerName);
			if (debug != null && Debug.isOn(unscramble("")))             
				System.out.println(unscramble("")+
					keyPairAlgorithm+unscramble("")+providerName);   
			keyPairGenerators.put(keyPairAlgorithm, _keyPairGenerator);
		} // end of try 
		// if it fails to create key pair generator with the given provider, go default
		catch (Exception e) 
		{
			return createKeyPairGeneratorDefault(keyPairAlgorithm);
		}
		return _keyPairGenerator;
	} // end createKeyPairGeneratorWithProvider

	/**
	* Returns a SecureRandom object for the given algorithm.
	* The first object created is cached and returned on every later call.
	*
	* @param randomAlgorithm The type of random number you require to 
	* 			generate with the SecureRandom.
	* 
	* @return A SecureRandom object for the requested 
	* 		algorithm.
	*/
	static SecureRandom createSecureRandom(String randomAlgorithm)
			throws NoSuchAlgorithmException 
	{
		// see if class has already obtained the secure random object
		if (sharedRandom != null) 
		{
			if (debug != null && Debug.isOn(unscramble("")))             
				System.out.println(unscramble("")+randomAlgorithm+
					unscramble("")+sharedRandom.getProvider().getName());  
			// just return the cached secure random
			return sharedRandom;
		} // if the sharedRandom secure random object has already been created
		else 
		{
			/* this is first time, so we need to first find a provider that has it */
			if (JsseProvider.useDefaultProviderOnly()) 
			{
				return createSecureRandomDefault(randomAlgorithm);
			} // only the default provider may be used
			else 
			{
				// if use native provider property is set, then use native provider
				if (useNativeProvider) 
				{
					if (Security.getProvider(unscramble("")) == 
						null) 
					{
						return createSecureRandomDefault(randomAlgorithm);
					}
					else 
					{
						return createSecureRandomWithProvider(randomAlgorithm, 
							unscramble(""));
					}
				} // end if use native provider
				else 
				{
					// if provider not available go with default
					if (Security.getProvider(unscramble("")) == 
						null) 
					{
						return createSecureRandomDefault(randomAlgorithm);
					} 
					else 
					{
						return createSecureRandomWithProvider(randomAlgorithm, 
							unscramble(""));
					}
				} // end if provider available
			}
		} // end if the sharedRandom secure random object has NOT been created yet
	} // createSecureRandom

	/** Helper method to create secureRandom when you have to go to a certain
	* Provider.  It will get the secure random, cache it, and then return it.
	* 
	* @param randomAlgorithm The type of random number you require to 
	* 			generate with the SecureRandom.
	* 
	* @param providerName Provider name for the SecureRandom you are setting
	* up.
	* 
	* @return A SecureRandom object for the requested 
	* 	algorithm and provider.
	*/
	private static SecureRandom createSecureRandomWithProvider(
			String randomAlgorithm, String providerName)
			throws NoSuchAlgorithmException 
	{
		try 
		{
			sharedRandom = SecureRandom.getInstance(
				randomAlgorithm, providerName);
			if (debug != null && Debug.isOn(unscramble("")))             
				System.out.println(unscramble("")+randomAlgorithm+
					unscramble("")+providerName);  
		} 
		catch (Exception e) 
		{
			return createSecureRandomDefault(randomAlgorithm);
		}
		return sharedRandom;
	} // createSecureRandomWithProvider()
	/** Helper method to create secureRandom when you have to go to the 
	* default Provider.  
	* It will get the secure random, cache it, and then return it.
	* 
	* @param randomAlgorithm The type of random number you require to 
	* 		generate with the SecureRandom.
	* 
	* @return A SecureRandom object for the requested 
	* 		algorithm and default provider.
	*/
	private static SecureRandom createSecureRandomDefault(
			String randomAlgorithm) throws NoSuchAlgorithmException 
	{
		try 
		{
			sharedRandom = SecureRandom.getInstance(randomAlgorithm, JsseProvider.getDefaultProviderName());
			if (debug != null && Debug.isOn(unscramble("")))             
				System.out.println(unscramble("")+randomAlgorithm+
					unscramble("")+JsseProvider.getDefaultProviderName());    
		} 
		catch (Exception e) 
		{
			String _errorMes = unscramble("")+randomAlgorithm+
				unscramble("")+JsseProvider.getDefaultProviderName();
			if (debug != null && Debug.isOn(unscramble("")))             
				System.out.println(_errorMes);
			throw new NoSuchAlgorithmException(_errorMes);
		}
		return sharedRandom;
	} // end createSecureRandomDefault()

	// decodes an obfuscated string by XOR with a repeating five-value key
	private static String unscramble( String string )
	{
		char[] cArray = string.toCharArray();
		int length = cArray.length;
		for(int i = 0; i < length; i++)
			cArray[i] = (char)(cArray[i] ^ (i%5 == 0?6:i%5 == 1?77:i%5 == 2?61:i%5 == 3?13:11));
		return new String(cArray);
	} // end unscramble()
} // end CryptoFactory
