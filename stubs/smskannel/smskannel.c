/* Stand-in for the native library smskannel (libsmskannel.so) that com.caltarex.sms.cimd.SmscKannel loads:
 * a loopback SMSC, where each message sent on a link is received back on the same link, in order. */

#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

typedef struct msg {
	char *from;
	char *to;
	jbyte *data;
	jsize dataLen;
	jboolean isBinary;
	jbyte *udh; /* NULL when the message has no udh */
	jsize udhLen;
	struct msg *next;
} msg;

typedef struct {
	msg *head;
	msg *tail;
} channel;

/* links[id] is an open link, or NULL once closed; open and the others don't share a Java lock, so this one guards the table */
static channel **links = NULL;
static int nlinks = 0;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* looked up once by initialize */
static jclass msgClass;
static jmethodID msgInit;
static jfieldID fFrom, fTo, fData, fIsBinary, fUdh;

static void fail(JNIEnv *env, const char *what)
{
	jclass c = (*env)->FindClass(env, "com/caltarex/sms/cimd/SmsException");
	if (c != NULL)
		(*env)->ThrowNew(env, c, what);
}

/* the open link of that id, or NULL with an SmsException pending; call with lock held */
static channel *getChannel(JNIEnv *env, jint id)
{
	if (id < 0 || id >= nlinks || links[id] == NULL) {
		fail(env, "no open link with this id");
		return NULL;
	}
	return links[id];
}

static void freeMsg(msg *m)
{
	free(m->from);
	free(m->to);
	free(m->data);
	free(m->udh);
	free(m);
}

static char *copyString(JNIEnv *env, jstring s)
{
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	char *r = strdup(c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	return r;
}

static jbyte *copyBytes(JNIEnv *env, jbyteArray a, jsize *len)
{
	*len = (*env)->GetArrayLength(env, a);
	jbyte *b = malloc(*len + 1);
	(*env)->GetByteArrayRegion(env, a, 0, *len, b);
	return b;
}

static jbyteArray newBytes(JNIEnv *env, const jbyte *b, jsize len)
{
	jbyteArray a = (*env)->NewByteArray(env, len);
	if (a != NULL)
		(*env)->SetByteArrayRegion(env, a, 0, len, b);
	return a;
}

JNIEXPORT void JNICALL Java_com_caltarex_sms_cimd_SmscKannel_initialize(JNIEnv *env, jobject self)
{
	jclass c = (*env)->FindClass(env, "com/caltarex/sms/cimd/SmsMessage");
	if (c == NULL)
		return;
	msgInit = (*env)->GetMethodID(env, c, "<init>", "(Ljava/lang/String;Ljava/lang/String;[BZ[B)V");
	fFrom = (*env)->GetFieldID(env, c, "from", "Ljava/lang/String;");
	fTo = (*env)->GetFieldID(env, c, "to", "Ljava/lang/String;");
	fData = (*env)->GetFieldID(env, c, "data", "[B");
	fIsBinary = (*env)->GetFieldID(env, c, "isBinary", "Z");
	fUdh = (*env)->GetFieldID(env, c, "udh", "[B");
	if ((*env)->ExceptionCheck(env))
		return;
	msgClass = (*env)->NewGlobalRef(env, c);
}

JNIEXPORT jint JNICALL Java_com_caltarex_sms_cimd_SmscKannel_open(JNIEnv *env, jclass cls, jobjectArray keys,
	jobjectArray values, jint count)
{
	/* a loopback link has nothing to set up from the properties */
	channel *l = calloc(1, sizeof(channel));
	pthread_mutex_lock(&lock);
	channel **grown = realloc(links, (nlinks + 1) * sizeof(channel *));
	if (l == NULL || grown == NULL) {
		pthread_mutex_unlock(&lock);
		free(l);
		fail(env, "out of memory opening a link");
		return -1;
	}
	links = grown;
	links[nlinks] = l;
	jint id = nlinks++;
	pthread_mutex_unlock(&lock);
	return id;
}

JNIEXPORT void JNICALL Java_com_caltarex_sms_cimd_SmscKannel_close(JNIEnv *env, jclass cls, jint id)
{
	pthread_mutex_lock(&lock);
	channel *l = getChannel(env, id);
	if (l != NULL) {
		links[id] = NULL;
		while (l->head != NULL) {
			msg *m = l->head;
			l->head = m->next;
			freeMsg(m);
		}
		free(l);
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_caltarex_sms_cimd_SmscKannel_send(JNIEnv *env, jclass cls, jint id, jobject sms)
{
	if (sms == NULL) {
		fail(env, "null sms");
		return;
	}
	msg *m = calloc(1, sizeof(msg));
	m->from = copyString(env, (*env)->GetObjectField(env, sms, fFrom));
	m->to = copyString(env, (*env)->GetObjectField(env, sms, fTo));
	m->data = copyBytes(env, (*env)->GetObjectField(env, sms, fData), &m->dataLen);
	m->isBinary = (*env)->GetBooleanField(env, sms, fIsBinary);
	jbyteArray udh = (*env)->GetObjectField(env, sms, fUdh);
	if (udh != NULL)
		m->udh = copyBytes(env, udh, &m->udhLen);

	pthread_mutex_lock(&lock);
	channel *l = getChannel(env, id);
	if (l == NULL) {
		freeMsg(m);
	} else {
		if (l->tail != NULL)
			l->tail->next = m;
		else
			l->head = m;
		l->tail = m;
	}
	pthread_mutex_unlock(&lock);
}

/* the oldest message sent on the link, or null when there is none (SmsThread polls, so this doesn't wait) */
JNIEXPORT jobject JNICALL Java_com_caltarex_sms_cimd_SmscKannel_receive(JNIEnv *env, jclass cls, jint id)
{
	pthread_mutex_lock(&lock);
	channel *l = getChannel(env, id);
	msg *m = NULL;
	if (l != NULL && l->head != NULL) {
		m = l->head;
		l->head = m->next;
		if (l->head == NULL)
			l->tail = NULL;
	}
	pthread_mutex_unlock(&lock);
	if (m == NULL)
		return NULL;

	jobject sms = NULL;
	jstring from = (*env)->NewStringUTF(env, m->from);
	jstring to = (*env)->NewStringUTF(env, m->to);
	jbyteArray data = newBytes(env, m->data, m->dataLen);
	jbyteArray udh = m->udh != NULL ? newBytes(env, m->udh, m->udhLen) : NULL;
	if (!(*env)->ExceptionCheck(env))
		sms = (*env)->NewObject(env, msgClass, msgInit, from, to, data, m->isBinary, udh);
	freeMsg(m);
	return sms;
}
