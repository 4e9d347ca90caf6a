/*
 * Stand-in for the reader maker's native library libTZX_A.so, which can't be had here. It plays
 * a reader holding a CPU card in slot 0x20 and a SAM in slot 0x21, with the two natives that
 * ReaderJni's Java code calls: SP_ResetCard and SP_SendCommand. Any other slot holds no card.
 *
 * The cipher is XTEA on 8-byte blocks under a 16-byte key. The SAM derives a key from a card
 * serial and a 16-byte factor: the serial enciphered under the factor, then the serial with each
 * byte inverted enciphered the same way. The card holds the key derived from its own serial (ATR
 * bytes 9 to 16) and the factor that ReaderJni.AuthenticateUKMF sends. A SELECT by name answers
 * with an FCI, any other SELECT with 9000 alone.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define CPU_CARD 0x20
#define SAM_CARD 0x21

static const unsigned char card_atr[] = {
	0x3B, 0x6C, 0x00, 0x00, 0x4D, 0x52, 0x54, 0x4F, 0x00,
	0x86, 0x21, 0x5E, 0x07, 0x33, 0xA1, 0x4C, 0x90 };
static const unsigned char sam_atr[] = { 0x3B, 0x69, 0x00, 0x00, 0x53, 0x41, 0x4D, 0x31, 0x00, 0x21, 0x00 };
static const unsigned char card_factor[16] = "530100sx530000sh";

static unsigned char sam_key[16];

/* Gives the ATR of the card in the slot and its length, or NULL for an empty slot. */
static const unsigned char *slot_atr(int slot, jint *len)
{
	*len = slot == CPU_CARD ? sizeof card_atr : sizeof sam_atr;
	return slot == CPU_CARD ? card_atr : slot == SAM_CARD ? sam_atr : NULL;
}

static unsigned int load32(const unsigned char *p)
{
	return (unsigned int)p[0] << 24 | (unsigned int)p[1] << 16 | (unsigned int)p[2] << 8 | p[3];
}

static void store32(unsigned char *p, unsigned int v)
{
	p[0] = v >> 24; p[1] = v >> 16; p[2] = v >> 8; p[3] = v;
}

static void encipher(const unsigned char key[16], const unsigned char in[8], unsigned char out[8])
{
	unsigned int v0 = load32(in), v1 = load32(in + 4), sum = 0, k[4];
	for (int i = 0; i < 4; i++)
		k[i] = load32(key + 4 * i);
	for (int i = 0; i < 32; i++) {
		v0 += (((v1 << 4) ^ (v1 >> 5)) + v1) ^ (sum + k[sum & 3]);
		sum += 0x9E3779B9;
		v1 += (((v0 << 4) ^ (v0 >> 5)) + v0) ^ (sum + k[(sum >> 11) & 3]);
	}
	store32(out, v0);
	store32(out + 4, v1);
}

static void derive_key(const unsigned char serial[8], const unsigned char factor[16], unsigned char key[16])
{
	unsigned char inverted[8];
	for (int i = 0; i < 8; i++)
		inverted[i] = ~serial[i];
	encipher(factor, serial, key);
	encipher(factor, inverted, key + 8);
}

/* Puts the status word after n answer bytes and gives the answer's whole length. */
static int status(unsigned char *out, int n, int sw)
{
	out[n] = sw >> 8;
	out[n + 1] = sw;
	return n + 2;
}

/* Answers an APDU (CLA INS P1 P2, then Lc and its data) with its data and status word. */
static int answer(int slot, const unsigned char *apdu, int len, unsigned char *out)
{
	unsigned char cla = apdu[0], ins = apdu[1], key[16];
	const unsigned char *data = apdu + 5, *atr;
	int datalen = len > 5 ? len - 5 : 0, n = 0;
	jint atrlen;

	if (slot == CPU_CARD && ins == 0x84) {
		FILE *f = fopen("/dev/urandom", "rb");
		n = f != NULL ? (int)fread(out, 1, 8, f) : 0;
		if (f != NULL)
			fclose(f);
		if (n != 8)
			return -1;
	} else if ((slot == CPU_CARD && ins == 0x88) || (slot == SAM_CARD && cla == 0x80 && ins == 0xFA)) {
		if (datalen < 8)
			return status(out, 0, 0x6700);
		if (slot == CPU_CARD)
			derive_key(card_atr + 9, card_factor, key);
		else
			memcpy(key, sam_key, sizeof key);
		encipher(key, data, out);
		n = 8;
	} else if (slot == SAM_CARD && cla == 0xBF && ins == 0xDE) {
		if (datalen < 24)
			return status(out, 0, 0x6700);
		derive_key(data, data + 8, sam_key);
	} else if (ins == 0xA4 && apdu[2] == 0x04 && datalen > 0) {
		/* Selected by name: the FCI holds the DF name and, as issuer data, the slot's ATR. */
		if (datalen > 16)
			return status(out, 0, 0x6700);
		atr = slot_atr(slot, &atrlen);
		out[n++] = 0x6F;
		out[n++] = 2 + datalen + 5 + atrlen;
		out[n++] = 0x84;
		out[n++] = datalen;
		memcpy(out + n, data, datalen);
		n += datalen;
		out[n++] = 0xA5;
		out[n++] = 3 + atrlen;
		out[n++] = 0x9F;
		out[n++] = 0x0C;
		out[n++] = atrlen;
		memcpy(out + n, atr, atrlen);
		n += atrlen;
	} else if (ins != 0xA4) {
		return status(out, 0, 0x6D00);
	}
	return status(out, n, 0x9000);
}

JNIEXPORT jint JNICALL Java_com_mireto_lib_ReaderJni_SP_1ResetCard(JNIEnv *env, jobject self,
		jbyte slot, jbyteArray atr, jintArray atrLen)
{
	jint len;
	const unsigned char *value = slot_atr(slot, &len);
	if (value == NULL)
		return -1;
	(*env)->SetByteArrayRegion(env, atr, 0, len, (const jbyte *)value);
	(*env)->SetIntArrayRegion(env, atrLen, 0, 1, &len);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_mireto_lib_ReaderJni_SP_1SendCommand(JNIEnv *env, jobject self,
		jbyte slot, jlong sendLen, jbyteArray send, jbyteArray recv, jintArray recvLen)
{
	unsigned char apdu[256], out[64];
	jint n;
	if ((slot != CPU_CARD && slot != SAM_CARD) || sendLen < 4 || sendLen > (jlong)sizeof apdu)
		return -1;
	(*env)->GetByteArrayRegion(env, send, 0, (jsize)sendLen, (jbyte *)apdu);
	n = answer(slot, apdu, (int)sendLen, out);
	if (n < 0)
		return -1;
	(*env)->SetByteArrayRegion(env, recv, 0, n, (const jbyte *)out);
	(*env)->SetIntArrayRegion(env, recvLen, 0, 1, &n);
	return 0;
}
