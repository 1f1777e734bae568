/*
 * Stand-in for the vendor's native library XDSIII, which is not to be had here.
 * It implements the native methods of com.fendador.xdsiii.InstrumentConnection:
 * a fixed table of connections (handle = slot + 1), TCP, serial and USB serial
 * transports opened by connect with one reader thread each, messages cut by the
 * terminator in force, listener lists, broadcasts, debug mode and the last error.
 * Built by the Maven build into target/native/libXDSIII.so.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <limits.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <termios.h>
#include <time.h>
#include <unistd.h>

/* error ids */
enum { E_INVALID_ARGUMENT = 1, E_INVALID_HANDLE, E_CONNECT_FAILED, E_NOT_CONNECTED, E_IO_ERROR, E_TIMEOUT, E_NOT_SUPPORTED };
/* listener kinds */
enum { K_ERROR, K_FRAMEWORK, K_MESSAGE, K_USER, K_DEBUG, K_COUNT };
/* transports */
enum { L_USB, L_ETHERNET, L_SERIAL };
/* message terminator codes, and FrameworkEvent ids */
enum { T_CR = 4, T_TIMEOUT = 9, T_LAST = 10 };
enum { RAW_SEND = 12, RAW_RECEIVE = 13 };

#define MAX_CONNECTIONS 64

/* what ends a message, by terminator code: NULL for TIMEOUT, "" for NONE (each read) */
static const char *g_szTerminator[T_LAST + 1] = { NULL, NULL, NULL, NULL, "\r", "\n", "\r\n", "", "\x06", NULL, "*" };

typedef struct
{
	int iKind;
	char szAddr[PATH_MAX];	/* IP address, port path or USB serial number */
	int iPort;
	speed_t iSpeed;		/* 0: left as it is */
	tcflag_t iFlags;	/* data bits, parity, stop bits and CTS */
} xds_link;

typedef struct
{
	int bUsed, bConnected, bStop, bWaiting;
	xds_link link;
	int iFd, iTerminator, iMsgTimeout;
	pthread_t reader;
	pthread_cond_t cond;
	char *pReply;
	int iReplyLen;
	jobject *pListeners[K_COUNT];
	int nListeners[K_COUNT];
} xds_connection;

static JavaVM *g_pVM;
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static xds_connection g_conn[MAX_CONNECTIONS];
static volatile int g_iDebugMode, g_iLastError, g_iLastSubclass;
static jclass g_eventClass[K_COUNT];
static jmethodID g_eventInit[K_COUNT], g_eventInitData[K_COUNT], g_handle[K_COUNT];
static jfieldID g_fID, g_fSubclass, g_fDesc, g_fModuleName, g_fModuleLine;

static const struct { int iBaud; speed_t iSpeed; } g_speeds[] =
{
	{ 50, B50 }, { 75, B75 }, { 110, B110 }, { 134, B134 }, { 150, B150 }, { 200, B200 }, { 300, B300 },
	{ 600, B600 }, { 1200, B1200 }, { 1800, B1800 }, { 2400, B2400 }, { 4800, B4800 }, { 9600, B9600 },
	{ 19200, B19200 }, { 38400, B38400 }, { 57600, B57600 }, { 115200, B115200 }, { 230400, B230400 },
	{ 460800, B460800 }, { 500000, B500000 }, { 576000, B576000 }, { 921600, B921600 }, { 1000000, B1000000 },
	{ 1152000, B1152000 }, { 1500000, B1500000 }, { 2000000, B2000000 }, { 2500000, B2500000 },
	{ 3000000, B3000000 }, { 3500000, B3500000 }, { 4000000, B4000000 }
};

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *pVM, void *pReserved)
{
	static const char *szListener[K_COUNT] = { "IErrorListener", "IFrameworkListener", "IMessageReceivedListener", "IUserListener", "IDebugListener" };
	static const char *szEvent[K_COUNT] = { NULL, "FrameworkEvent", "MessageReceivedEvent", "UserEvent", NULL };
	static const char *szMethod[K_COUNT] = { "handleErrorEvent", "handleFrameworkEvent", "handleMessageReceivedEvent", "handleUserEvent", "handleDebugEvent" };
	static const char *szSig[K_COUNT] = { "(IILjava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V",
		"(Lcom/fendador/xdsiii/FrameworkEvent;)V", "(Lcom/fendador/xdsiii/MessageReceivedEvent;)V",
		"(Lcom/fendador/xdsiii/UserEvent;)V", "(ILjava/lang/String;Ljava/lang/String;)V" };
	char szName[128];
	JNIEnv *env;
	jclass cls;
	int k;
	g_pVM = pVM;
	if ((*pVM)->GetEnv(pVM, (void **)&env, JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;
	for (k = 0; k < K_COUNT; k++)
	{
		snprintf(szName, sizeof szName, "com/fendador/xdsiii/%s", szListener[k]);
		if (!(cls = (*env)->FindClass(env, szName)) || !(g_handle[k] = (*env)->GetMethodID(env, cls, szMethod[k], szSig[k]))) return JNI_ERR;
		if (!szEvent[k]) continue;
		snprintf(szName, sizeof szName, "com/fendador/xdsiii/%s", szEvent[k]);
		if (!(cls = (*env)->FindClass(env, szName))) return JNI_ERR;
		g_eventClass[k] = (*env)->NewGlobalRef(env, cls);
		g_eventInit[k] = (*env)->GetMethodID(env, cls, "<init>", "()V");
		g_eventInitData[k] = (*env)->GetMethodID(env, cls, "<init>", "([B)V");
	}
	if (!(cls = (*env)->FindClass(env, "com/fendador/xdsiii/Event"))) return JNI_ERR;
	g_fID = (*env)->GetFieldID(env, cls, "m_iID", "I");
	g_fSubclass = (*env)->GetFieldID(env, cls, "m_iSubclass", "I");
	g_fDesc = (*env)->GetFieldID(env, cls, "m_szDesc", "Ljava/lang/String;");
	g_fModuleName = (*env)->GetFieldID(env, cls, "m_szModuleName", "Ljava/lang/String;");
	g_fModuleLine = (*env)->GetFieldID(env, cls, "m_iModuleLine", "I");
	return JNI_VERSION_1_6;
}

static jstring jstr(JNIEnv *env, const char *sz)
{
	return sz ? (*env)->NewStringUTF(env, sz) : NULL;
}

/*
 * Calls each listener of kind k of connection s in order. szData is the data string of
 * error and debug events; pData and iLen (-1: null) the data of the other events.
 */
static void emit(JNIEnv *env, int s, int k, int iID, int iSubclass, const char *szData, const void *pData, int iLen,
	const char *szDesc, const char *szModule, int iLine)
{
	jobject *pList, event = NULL;
	jstring jData, jDesc, jModule;
	int i, n;
	if ((*env)->PushLocalFrame(env, 32) < 0) return;
	pthread_mutex_lock(&g_lock);
	n = g_conn[s].nListeners[k];
	pList = malloc((n + 1) * sizeof *pList);
	for (i = 0; i < n; i++) pList[i] = (*env)->NewLocalRef(env, g_conn[s].pListeners[k][i]);
	pthread_mutex_unlock(&g_lock);
	jData = jstr(env, szData);
	jDesc = jstr(env, szDesc);
	jModule = jstr(env, szModule);
	if (k != K_ERROR && k != K_DEBUG)
	{
		jbyteArray jBytes = NULL;
		if (iLen >= 0)
		{
			jBytes = (*env)->NewByteArray(env, iLen);
			(*env)->SetByteArrayRegion(env, jBytes, 0, iLen, pData);
			event = (*env)->NewObject(env, g_eventClass[k], g_eventInitData[k], jBytes);
		}
		else event = (*env)->NewObject(env, g_eventClass[k], g_eventInit[k]);
		(*env)->SetIntField(env, event, g_fID, iID);
		(*env)->SetIntField(env, event, g_fSubclass, iSubclass);
		(*env)->SetObjectField(env, event, g_fDesc, jDesc);
		(*env)->SetObjectField(env, event, g_fModuleName, jModule);
		(*env)->SetIntField(env, event, g_fModuleLine, iLine);
	}
	for (i = 0; i < n; i++)
	{
		if (k == K_ERROR) (*env)->CallVoidMethod(env, pList[i], g_handle[k], iID, iSubclass, jData, jDesc, jModule, iLine);
		else if (k == K_DEBUG) (*env)->CallVoidMethod(env, pList[i], g_handle[k], iID, jData, jDesc);
		else (*env)->CallVoidMethod(env, pList[i], g_handle[k], event);
		if ((*env)->ExceptionCheck(env)) (*env)->ExceptionDescribe(env);
	}
	free(pList);
	(*env)->PopLocalFrame(env, NULL);
}

/* stores the last error and reports it to the error listeners of connection s (-1: none) */
static void fail(JNIEnv *env, int s, int iID, int iSubclass, const char *szData, const char *szDesc, int iLine)
{
	g_iLastError = iID;
	g_iLastSubclass = iSubclass;
	if (s >= 0) emit(env, s, K_ERROR, iID, iSubclass, szData, NULL, -1, szDesc, __FILE__, iLine);
}

/* slot of a live handle, else -1 and INVALID_HANDLE */
static int slot(JNIEnv *env, jlong lConnection)
{
	int bLive;
	pthread_mutex_lock(&g_lock);
	bLive = lConnection > 0 && lConnection <= MAX_CONNECTIONS && g_conn[lConnection - 1].bUsed;
	pthread_mutex_unlock(&g_lock);
	if (bLive) return (int)lConnection - 1;
	fail(env, -1, E_INVALID_HANDLE, 0, NULL, "no such connection", __LINE__);
	return -1;
}

/* copies a Java string into sz; null is the empty string */
static void cstr(JNIEnv *env, jstring js, char *sz, size_t iSize)
{
	sz[0] = 0;
	if (!js) return;
	const char *p = (*env)->GetStringUTFChars(env, js, NULL);
	snprintf(sz, iSize, "%s", p);
	(*env)->ReleaseStringUTFChars(env, js, p);
}

/* fills the link's transport settings; returns NULL, or what is wrong with them */
static const char *make_link(JNIEnv *env, xds_link *pLink, int iKind, jstring jAddr, int iPort,
	int iBaudRate, int iParity, int iBits, int iStopBits, jboolean bUseCTS)
{
	static const tcflag_t iBitFlags[] = { CS5, CS6, CS7, CS8 };
	static const tcflag_t iParityFlags[] = { 0, PARENB | PARODD, PARENB };
	size_t i;
	memset(pLink, 0, sizeof *pLink);
	pLink->iKind = iKind;
	pLink->iPort = iPort;
	cstr(env, jAddr, pLink->szAddr, sizeof pLink->szAddr);
	if (!pLink->szAddr[0]) return "empty address, port or serial number";
	if (iKind == L_ETHERNET && (iPort < 1 || iPort > 65535)) return "TCP port outside 1..65535";
	if (iKind != L_SERIAL)
	{
		pLink->iFlags = CS8;
		return NULL;
	}
	for (i = 0; i < sizeof g_speeds / sizeof g_speeds[0] && g_speeds[i].iBaud != iBaudRate; i++);
	if (i == sizeof g_speeds / sizeof g_speeds[0]) return "no speed for the baud rate";
	if (iBits < 5 || iBits > 8) return "data bits outside 5..8";
	if (iParity < 0 || iParity > 2 || iStopBits < 1 || iStopBits > 2) return "bad parity or stop bits";
	pLink->iSpeed = g_speeds[i].iSpeed;
	pLink->iFlags = iBitFlags[iBits - 5] | iParityFlags[iParity] | (iStopBits == 2 ? CSTOPB : 0) | (bUseCTS ? CRTSCTS : 0);
	return NULL;
}

/* creates a connection with the link unless its settings or the plug-in name are refused */
static jlong create(JNIEnv *env, xds_link *pLink, const char *szBad, jstring jPlugin, jintArray jReturnCode)
{
	jint iCreated = 0;
	int s;
	if (jPlugin && (*env)->GetStringLength(env, jPlugin) > 0)
	{
		char szPlugin[256];
		cstr(env, jPlugin, szPlugin, sizeof szPlugin);
		fail(env, -1, E_NOT_SUPPORTED, 0, szPlugin, "plug-ins are not supported", __LINE__);
	}
	else if (szBad) fail(env, -1, E_INVALID_ARGUMENT, 0, pLink->szAddr, szBad, __LINE__);
	else
	{
		pthread_mutex_lock(&g_lock);
		for (s = 0; s < MAX_CONNECTIONS && g_conn[s].bUsed; s++);
		if (s < MAX_CONNECTIONS)
		{
			memset(&g_conn[s], 0, sizeof g_conn[s]);
			g_conn[s].bUsed = 1;
			g_conn[s].link = *pLink;
			g_conn[s].iFd = -1;
			g_conn[s].iTerminator = T_CR;
			g_conn[s].iMsgTimeout = 1000;
			pthread_cond_init(&g_conn[s].cond, NULL);
			iCreated = s + 1;
		}
		pthread_mutex_unlock(&g_lock);
		if (!iCreated) fail(env, -1, E_NOT_SUPPORTED, MAX_CONNECTIONS, pLink->szAddr, "connection table full", __LINE__);
	}
	if (jReturnCode && (*env)->GetArrayLength(env, jReturnCode) > 0)
	{
		jint iCode = iCreated != 0;
		(*env)->SetIntArrayRegion(env, jReturnCode, 0, 1, &iCode);
	}
	return iCreated;
}

/* opens the link's transport: a file descriptor, or -1 with errno */
static int open_link(const xds_link *pLink)
{
	char szPath[PATH_MAX + 64];
	struct termios tio;
	int iFd = -1, iErr;
	if (pLink->iKind == L_ETHERNET)
	{
		struct addrinfo hints = { 0 }, *pList, *p;
		char szPort[8];
		hints.ai_socktype = SOCK_STREAM;
		snprintf(szPort, sizeof szPort, "%d", pLink->iPort);
		if (getaddrinfo(pLink->szAddr, szPort, &hints, &pList) != 0)
		{
			errno = EHOSTUNREACH;
			return -1;
		}
		for (p = pList; p && iFd < 0; p = p->ai_next)
		{
			iFd = socket(p->ai_family, p->ai_socktype, p->ai_protocol);
			if (iFd >= 0 && connect(iFd, p->ai_addr, p->ai_addrlen) != 0)
			{
				iErr = errno;
				close(iFd);
				iFd = -1;
				errno = iErr;
			}
		}
		freeaddrinfo(pList);
		return iFd;
	}
	if (pLink->iKind == L_USB)
	{
		const char *szDir = getenv("XDSIII_USB_DIR");
		snprintf(szPath, sizeof szPath, "%s/%s", szDir ? szDir : "/dev/serial/by-id", pLink->szAddr);
	}
	else snprintf(szPath, sizeof szPath, "%s", pLink->szAddr);
	if ((iFd = open(szPath, O_RDWR | O_NOCTTY)) < 0) return -1;
	if (tcgetattr(iFd, &tio) == 0)
	{
		cfmakeraw(&tio);
		if (pLink->iSpeed)
		{
			cfsetispeed(&tio, pLink->iSpeed);
			cfsetospeed(&tio, pLink->iSpeed);
		}
		tio.c_cflag &= ~(CSIZE | PARENB | PARODD | CSTOPB | CRTSCTS);
		tio.c_cflag |= pLink->iFlags | CLOCAL | CREAD;
		if (tcsetattr(iFd, TCSANOW, &tio) == 0) return iFd;
	}
	iErr = errno;
	close(iFd);
	errno = iErr;
	return -1;
}

/* hands a message to the waiting sendAndReceive, else to the message-received listeners */
static void deliver(JNIEnv *env, int s, const char *pMsg, int iLen)
{
	xds_connection *c = &g_conn[s];
	pthread_mutex_lock(&g_lock);
	if (c->bWaiting && !c->pReply)
	{
		c->pReply = malloc(iLen + 1);
		memcpy(c->pReply, pMsg, iLen);
		c->iReplyLen = iLen;
		pthread_cond_signal(&c->cond);
		pthread_mutex_unlock(&g_lock);
		return;
	}
	pthread_mutex_unlock(&g_lock);
	emit(env, s, K_MESSAGE, 0, 0, NULL, pMsg, iLen, NULL, __FILE__, __LINE__);
}

static long long now_ms(void)
{
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return ts.tv_sec * 1000LL + ts.tv_nsec / 1000000;
}

/* the reader thread of a connection: cuts what arrives into messages */
static void *reader(void *pArg)
{
	int s = (int)(long)pArg, iLen = 0, bMine = 0, iErr = 0;
	xds_connection *c = &g_conn[s];
	char buf[4096], *pAcc = NULL;
	long long lLast = 0;
	JNIEnv *env;
	(*g_pVM)->AttachCurrentThreadAsDaemon(g_pVM, (void **)&env, NULL);
	while (!c->bStop)
	{
		struct pollfd pfd = { c->iFd, POLLIN, 0 };
		int n = poll(&pfd, 1, 20);
		const char *szEnd = g_szTerminator[c->iTerminator];
		ssize_t r;
		char *pEnd;
		if (n == 0 || (n < 0 && errno == EINTR))
		{
			if (!szEnd && iLen > 0 && now_ms() - lLast >= c->iMsgTimeout)
			{
				deliver(env, s, pAcc, iLen);
				iLen = 0;
			}
			continue;
		}
		if ((r = read(c->iFd, buf, sizeof buf)) <= 0)
		{
			iErr = r < 0 ? errno : 0;
			pthread_mutex_lock(&g_lock);
			if (!c->bStop)
			{
				bMine = 1;
				c->bConnected = 0;
				close(c->iFd);
				c->iFd = -1;
				pthread_detach(pthread_self());
			}
			pthread_mutex_unlock(&g_lock);
			break;
		}
		if (g_iDebugMode) emit(env, s, K_FRAMEWORK, RAW_RECEIVE, 0, NULL, buf, r, "raw receive", __FILE__, __LINE__);
		pAcc = realloc(pAcc, iLen + r);
		memcpy(pAcc + iLen, buf, r);
		iLen += r;
		lLast = now_ms();
		while (iLen > 0 && szEnd && !c->bStop)
		{
			size_t iEnd = strlen(szEnd);
			if (!iEnd) pEnd = pAcc + iLen;
			else if (!(pEnd = memmem(pAcc, iLen, szEnd, iEnd))) break;
			deliver(env, s, pAcc, pEnd - pAcc);
			iLen -= pEnd - pAcc + iEnd;
			memmove(pAcc, pEnd + iEnd, iLen);
			szEnd = g_szTerminator[c->iTerminator];
		}
	}
	if (bMine) fail(env, s, E_IO_ERROR, iErr, c->link.szAddr, "the instrument closed the line", __LINE__);
	free(pAcc);
	(*g_pVM)->DetachCurrentThread(g_pVM);
	return NULL;
}

static jboolean do_connect(JNIEnv *env, int s)
{
	xds_connection *c = &g_conn[s];
	int iFd;
	if (c->bConnected) return JNI_TRUE;
	if ((iFd = open_link(&c->link)) < 0)
	{
		fail(env, s, E_CONNECT_FAILED, errno, c->link.szAddr, "cannot open the connection", __LINE__);
		return JNI_FALSE;
	}
	pthread_mutex_lock(&g_lock);
	c->iFd = iFd;
	c->bStop = 0;
	c->bConnected = 1;
	pthread_create(&c->reader, NULL, reader, (void *)(long)s);
	pthread_mutex_unlock(&g_lock);
	return JNI_TRUE;
}

static jboolean do_disconnect(JNIEnv *env, int s, int bReport)
{
	xds_connection *c = &g_conn[s];
	pthread_t reader;
	pthread_mutex_lock(&g_lock);
	if (!c->bConnected)
	{
		pthread_mutex_unlock(&g_lock);
		if (bReport) fail(env, s, E_NOT_CONNECTED, 0, c->link.szAddr, "not connected", __LINE__);
		return JNI_FALSE;
	}
	c->bStop = 1;
	c->bConnected = 0;
	reader = c->reader;
	pthread_mutex_unlock(&g_lock);
	if (pthread_equal(reader, pthread_self())) pthread_detach(reader);
	else pthread_join(reader, NULL);
	close(c->iFd);
	c->iFd = -1;
	return JNI_TRUE;
}

static jboolean reconnect(JNIEnv *env, jlong lConnection, xds_link *pLink, const char *szBad)
{
	int s = slot(env, lConnection);
	if (s < 0) return JNI_FALSE;
	if (szBad)
	{
		fail(env, s, E_INVALID_ARGUMENT, 0, pLink->szAddr, szBad, __LINE__);
		return JNI_FALSE;
	}
	do_disconnect(env, s, 0);
	g_conn[s].link = *pLink;
	return do_connect(env, s);
}

/* writes the message, then the terminator unless it is 0 */
static jboolean send_message(JNIEnv *env, int s, const char *pMsg, int iLen, jbyte byTerminator, int iMsgType)
{
	char *pBuf = malloc(iLen + 1);
	int iFd, bSent;
	ssize_t r;
	memcpy(pBuf, pMsg, iLen);
	if (byTerminator) pBuf[iLen++] = byTerminator;
	pthread_mutex_lock(&g_lock);
	iFd = g_conn[s].bConnected ? g_conn[s].iFd : -1;
	pthread_mutex_unlock(&g_lock);
	if (iFd < 0)
	{
		free(pBuf);
		fail(env, s, E_NOT_CONNECTED, 0, g_conn[s].link.szAddr, "not connected", __LINE__);
		return JNI_FALSE;
	}
	if (g_iDebugMode) emit(env, s, K_FRAMEWORK, RAW_SEND, iMsgType, NULL, pBuf, iLen, "raw send", __FILE__, __LINE__);
	errno = 0;
	r = write(iFd, pBuf, iLen);
	bSent = r == iLen;
	free(pBuf);
	if (!bSent) fail(env, s, E_IO_ERROR, errno, g_conn[s].link.szAddr, "short write", __LINE__);
	return bSent;
}

/* a malloc'd copy of a Java string's or byte array's bytes, NULL for null */
static char *bytes_of(JNIEnv *env, jobject jData, int bString, int *piLen)
{
	char *p;
	if (!jData) return NULL;
	if (bString)
	{
		*piLen = (*env)->GetStringUTFLength(env, jData);
		p = malloc(*piLen + 1);
		(*env)->GetStringUTFRegion(env, jData, 0, (*env)->GetStringLength(env, jData), p);
		return p;
	}
	*piLen = (*env)->GetArrayLength(env, jData);
	p = malloc(*piLen + 1);
	(*env)->GetByteArrayRegion(env, jData, 0, *piLen, (jbyte *)p);
	return p;
}

static jboolean send_async(JNIEnv *env, jlong lConnection, jobject jSend, int bString, jbyte byTerminator, jint iMsgType)
{
	int s = slot(env, lConnection), iLen;
	char *pSend;
	jboolean bSent;
	if (s < 0) return JNI_FALSE;
	if (!(pSend = bytes_of(env, jSend, bString, &iLen)))
	{
		fail(env, s, E_INVALID_ARGUMENT, 0, NULL, "nothing to send", __LINE__);
		return JNI_FALSE;
	}
	bSent = send_message(env, s, pSend, iLen, byTerminator, iMsgType);
	free(pSend);
	return bSent;
}

static jboolean send_and_receive(JNIEnv *env, jlong lConnection, jobject jSend, int bString, jbyte byTerminator, jint iMsgType,
	jbyteArray jRcvBuf, jint iTimeout, jintArray jNumBytes, jintArray jStatus)
{
	int s = slot(env, lConnection), iLen, iReplyLen, rc = 0;
	jint iCount = 0, iStatus = E_TIMEOUT;
	xds_connection *c;
	struct timespec ts;
	char *pSend, *pReply;
	if (s < 0) return JNI_FALSE;
	c = &g_conn[s];
	if (!(pSend = bytes_of(env, jSend, bString, &iLen)) || !jRcvBuf || !jNumBytes || !jStatus)
	{
		free(pSend);
		fail(env, s, E_INVALID_ARGUMENT, 0, NULL, "missing message or reply buffers", __LINE__);
		return JNI_FALSE;
	}
	pthread_mutex_lock(&g_lock);
	c->bWaiting = 1;
	free(c->pReply);
	c->pReply = NULL;
	pthread_mutex_unlock(&g_lock);
	if (send_message(env, s, pSend, iLen, byTerminator, iMsgType))
	{
		if (iTimeout <= 0) iTimeout = c->iMsgTimeout;
		clock_gettime(CLOCK_REALTIME, &ts);
		ts.tv_sec += iTimeout / 1000;
		ts.tv_nsec += (iTimeout % 1000) * 1000000L;
		if (ts.tv_nsec >= 1000000000L)
		{
			ts.tv_sec++;
			ts.tv_nsec -= 1000000000L;
		}
		pthread_mutex_lock(&g_lock);
		while (!c->pReply && rc != ETIMEDOUT) rc = pthread_cond_timedwait(&c->cond, &g_lock, &ts);
	}
	else
	{
		iStatus = g_iLastError;
		pthread_mutex_lock(&g_lock);
	}
	pReply = c->pReply;
	iReplyLen = c->iReplyLen;
	c->pReply = NULL;
	c->bWaiting = 0;
	pthread_mutex_unlock(&g_lock);
	free(pSend);
	if (pReply)
	{
		iCount = (*env)->GetArrayLength(env, jRcvBuf);
		if (iReplyLen < iCount) iCount = iReplyLen;
		(*env)->SetByteArrayRegion(env, jRcvBuf, 0, iCount, (jbyte *)pReply);
		iStatus = 0;
		free(pReply);
	}
	else if (iStatus == E_TIMEOUT) fail(env, s, E_TIMEOUT, iTimeout, c->link.szAddr, "no reply in time", __LINE__);
	if ((*env)->GetArrayLength(env, jNumBytes) > 0) (*env)->SetIntArrayRegion(env, jNumBytes, 0, 1, &iCount);
	if ((*env)->GetArrayLength(env, jStatus) > 0) (*env)->SetIntArrayRegion(env, jStatus, 0, 1, &iStatus);
	return pReply != NULL;
}

static jboolean add_listener(JNIEnv *env, jlong lConnection, int k, jobject listener, jboolean bAddLast)
{
	int s = slot(env, lConnection), n;
	jobject ref;
	if (s < 0) return JNI_FALSE;
	if (!listener)
	{
		fail(env, s, E_INVALID_ARGUMENT, 0, NULL, "no listener", __LINE__);
		return JNI_FALSE;
	}
	ref = (*env)->NewGlobalRef(env, listener);
	pthread_mutex_lock(&g_lock);
	n = g_conn[s].nListeners[k]++;
	g_conn[s].pListeners[k] = realloc(g_conn[s].pListeners[k], (n + 1) * sizeof(jobject));
	if (!bAddLast) memmove(g_conn[s].pListeners[k] + 1, g_conn[s].pListeners[k], n * sizeof(jobject));
	g_conn[s].pListeners[k][bAddLast ? n : 0] = ref;
	pthread_mutex_unlock(&g_lock);
	return JNI_TRUE;
}

static jboolean remove_listener(JNIEnv *env, jlong lConnection, int k, jobject listener)
{
	int s = slot(env, lConnection), i, n;
	jobject *pList, ref = NULL;
	if (s < 0) return JNI_FALSE;
	pthread_mutex_lock(&g_lock);
	pList = g_conn[s].pListeners[k];
	n = g_conn[s].nListeners[k];
	for (i = 0; i < n && !ref; i++)
	{
		if (!(*env)->IsSameObject(env, pList[i], listener)) continue;
		ref = pList[i];
		memmove(pList + i, pList + i + 1, (n - i - 1) * sizeof(jobject));
		g_conn[s].nListeners[k]--;
	}
	pthread_mutex_unlock(&g_lock);
	if (!ref)
	{
		fail(env, s, E_INVALID_ARGUMENT, 0, NULL, "listener not registered", __LINE__);
		return JNI_FALSE;
	}
	(*env)->DeleteGlobalRef(env, ref);
	return JNI_TRUE;
}

/* broadcasts an event given by Java: strings and byte data copied to C, then emitted */
static jboolean broadcast(JNIEnv *env, jlong lConnection, int k, jint iID, jint iSubclass, jstring jData, jbyteArray jBytes,
	jstring jDesc, jstring jModule, jint iLine)
{
	int s = slot(env, lConnection), iLen = -1;
	char szData[4096], szDesc[1024], szModule[PATH_MAX], *pBytes;
	if (s < 0) return JNI_FALSE;
	if (k == K_DEBUG && !g_iDebugMode) return JNI_FALSE;
	cstr(env, jData, szData, sizeof szData);
	cstr(env, jDesc, szDesc, sizeof szDesc);
	cstr(env, jModule, szModule, sizeof szModule);
	pBytes = bytes_of(env, jBytes, 0, &iLen);
	emit(env, s, k, iID, iSubclass, jData ? szData : NULL, pBytes, pBytes ? iLen : -1, jDesc ? szDesc : NULL,
		jModule ? szModule : NULL, iLine);
	free(pBytes);
	return JNI_TRUE;
}

#define XDS(name) JNICALL Java_com_fendador_xdsiii_InstrumentConnection_##name

JNIEXPORT jlong XDS(xdsCreateUSBConnection)(JNIEnv *env, jobject self, jint iDeviceID, jstring jSerialNumber, jint iProtocol)
{
	xds_link link;
	const char *szBad = make_link(env, &link, L_USB, jSerialNumber, 0, 0, 0, 0, 0, 0);
	return create(env, &link, szBad, NULL, NULL);
}

JNIEXPORT jlong XDS(xdsCreateSerialConnection)(JNIEnv *env, jobject self, jstring jPort, jint iBaudRate, jint iParity,
	jint iBits, jint iStopBits, jboolean bUseCTS, jint iProtocol)
{
	xds_link link;
	const char *szBad = make_link(env, &link, L_SERIAL, jPort, 0, iBaudRate, iParity, iBits, iStopBits, bUseCTS);
	return create(env, &link, szBad, NULL, NULL);
}

JNIEXPORT jlong XDS(xdsCreateUSBConnectionEx)(JNIEnv *env, jobject self, jint iDeviceID, jstring jSerialNumber, jint iProtocol,
	jstring jPlugin, jintArray jReturnCode)
{
	xds_link link;
	const char *szBad = make_link(env, &link, L_USB, jSerialNumber, 0, 0, 0, 0, 0, 0);
	return create(env, &link, szBad, jPlugin, jReturnCode);
}

JNIEXPORT jlong XDS(xdsCreateEthernetConnectionEx)(JNIEnv *env, jobject self, jstring jAddress, jint iPort, jint iProtocol,
	jstring jPlugin, jintArray jReturnCode)
{
	xds_link link;
	const char *szBad = make_link(env, &link, L_ETHERNET, jAddress, iPort, 0, 0, 0, 0, 0);
	return create(env, &link, szBad, jPlugin, jReturnCode);
}

JNIEXPORT jlong XDS(xdsCreateSerialConnectionEx)(JNIEnv *env, jobject self, jstring jPort, jint iBaudRate, jint iParity,
	jint iBits, jint iStopBits, jboolean bUseCTS, jint iProtocol, jstring jPlugin, jintArray jReturnCode)
{
	xds_link link;
	const char *szBad = make_link(env, &link, L_SERIAL, jPort, 0, iBaudRate, iParity, iBits, iStopBits, bUseCTS);
	return create(env, &link, szBad, jPlugin, jReturnCode);
}

JNIEXPORT jboolean XDS(xdsReconnectSerial)(JNIEnv *env, jobject self, jlong lConnection, jstring jPort, jint iBaudRate,
	jint iParity, jint iBits, jint iStopBits, jboolean bUseCTS, jint iProtocol)
{
	xds_link link;
	const char *szBad = make_link(env, &link, L_SERIAL, jPort, 0, iBaudRate, iParity, iBits, iStopBits, bUseCTS);
	return reconnect(env, lConnection, &link, szBad);
}

JNIEXPORT jboolean XDS(xdsReconnectUSB)(JNIEnv *env, jobject self, jlong lConnection, jint iDeviceID, jstring jSerialNumber, jint iProtocol)
{
	xds_link link;
	const char *szBad = make_link(env, &link, L_USB, jSerialNumber, 0, 0, 0, 0, 0, 0);
	return reconnect(env, lConnection, &link, szBad);
}

JNIEXPORT jboolean XDS(xdsReconnectEthernet)(JNIEnv *env, jobject self, jlong lConnection, jstring jAddress, jint iPort, jint iProtocol)
{
	xds_link link;
	const char *szBad = make_link(env, &link, L_ETHERNET, jAddress, iPort, 0, 0, 0, 0, 0);
	return reconnect(env, lConnection, &link, szBad);
}

JNIEXPORT jboolean XDS(xdsDestroyConnection)(JNIEnv *env, jobject self, jlong lConnection)
{
	int s = slot(env, lConnection), k, i;
	if (s < 0) return JNI_FALSE;
	do_disconnect(env, s, 0);
	pthread_mutex_lock(&g_lock);
	for (k = 0; k < K_COUNT; k++)
	{
		for (i = 0; i < g_conn[s].nListeners[k]; i++) (*env)->DeleteGlobalRef(env, g_conn[s].pListeners[k][i]);
		free(g_conn[s].pListeners[k]);
		g_conn[s].pListeners[k] = NULL;
		g_conn[s].nListeners[k] = 0;
	}
	free(g_conn[s].pReply);
	g_conn[s].pReply = NULL;
	g_conn[s].bUsed = 0;
	pthread_mutex_unlock(&g_lock);
	return JNI_TRUE;
}

JNIEXPORT jboolean XDS(xdsConnect)(JNIEnv *env, jobject self, jlong lConnection)
{
	int s = slot(env, lConnection);
	return s >= 0 && do_connect(env, s);
}

JNIEXPORT jboolean XDS(xdsDisconnect)(JNIEnv *env, jobject self, jlong lConnection)
{
	int s = slot(env, lConnection);
	return s >= 0 && do_disconnect(env, s, 1);
}

JNIEXPORT jboolean XDS(xdsSendAsync)(JNIEnv *env, jobject self, jlong lConnection, jstring jSend, jbyte byTerminator, jint iMsgType)
{
	return send_async(env, lConnection, jSend, 1, byTerminator, iMsgType);
}

JNIEXPORT jboolean XDS(xdsSendAsyncBA)(JNIEnv *env, jobject self, jlong lConnection, jbyteArray jSend, jbyte byTerminator, jint iMsgType)
{
	return send_async(env, lConnection, jSend, 0, byTerminator, iMsgType);
}

JNIEXPORT jboolean XDS(xdsSendAndReceiveS)(JNIEnv *env, jobject self, jlong lConnection, jstring jSend, jbyte byTerminator,
	jint iMsgType, jbyteArray jRcvBuf, jint iTimeout, jintArray jNumBytes, jintArray jStatus)
{
	return send_and_receive(env, lConnection, jSend, 1, byTerminator, iMsgType, jRcvBuf, iTimeout, jNumBytes, jStatus);
}

JNIEXPORT jboolean XDS(xdsSendAndReceiveBA)(JNIEnv *env, jobject self, jlong lConnection, jbyteArray jSend, jbyte byTerminator,
	jint iMsgType, jbyteArray jRcvBuf, jint iTimeout, jintArray jNumBytes, jintArray jStatus)
{
	return send_and_receive(env, lConnection, jSend, 0, byTerminator, iMsgType, jRcvBuf, iTimeout, jNumBytes, jStatus);
}

JNIEXPORT jboolean XDS(xdsRegisterErrorListener)(JNIEnv *env, jobject self, jlong lConnection, jobject listener, jboolean bAddLast)
{
	return add_listener(env, lConnection, K_ERROR, listener, bAddLast);
}

JNIEXPORT jboolean XDS(xdsUnregisterErrorListener)(JNIEnv *env, jobject self, jlong lConnection, jobject listener)
{
	return remove_listener(env, lConnection, K_ERROR, listener);
}

JNIEXPORT jboolean XDS(xdsRegisterFrameworkListener)(JNIEnv *env, jobject self, jlong lConnection, jobject listener, jboolean bAddLast)
{
	return add_listener(env, lConnection, K_FRAMEWORK, listener, bAddLast);
}

JNIEXPORT jboolean XDS(xdsUnregisterFrameworkListener)(JNIEnv *env, jobject self, jlong lConnection, jobject listener)
{
	return remove_listener(env, lConnection, K_FRAMEWORK, listener);
}

JNIEXPORT jboolean XDS(xdsRegisterMessageReceivedListener)(JNIEnv *env, jobject self, jlong lConnection, jobject listener, jboolean bAddLast)
{
	return add_listener(env, lConnection, K_MESSAGE, listener, bAddLast);
}

JNIEXPORT jboolean XDS(xdsUnregisterMessageReceivedListener)(JNIEnv *env, jobject self, jlong lConnection, jobject listener)
{
	return remove_listener(env, lConnection, K_MESSAGE, listener);
}

JNIEXPORT jboolean XDS(xdsRegisterUserListener)(JNIEnv *env, jobject self, jlong lConnection, jobject listener, jboolean bAddLast)
{
	return add_listener(env, lConnection, K_USER, listener, bAddLast);
}

JNIEXPORT jboolean XDS(xdsUnregisterUserListener)(JNIEnv *env, jobject self, jlong lConnection, jobject listener)
{
	return remove_listener(env, lConnection, K_USER, listener);
}

JNIEXPORT jboolean XDS(xdsRegisterDebugListener)(JNIEnv *env, jobject self, jlong lConnection, jobject listener, jboolean bAddLast)
{
	return add_listener(env, lConnection, K_DEBUG, listener, bAddLast);
}

JNIEXPORT jboolean XDS(xdsUnregisterDebugListener)(JNIEnv *env, jobject self, jlong lConnection, jobject listener)
{
	return remove_listener(env, lConnection, K_DEBUG, listener);
}

JNIEXPORT jboolean XDS(xdsBroadcastErrorEvent)(JNIEnv *env, jobject self, jlong lConnection, jint iID, jint iSubclass,
	jstring jData, jstring jDesc, jstring jModule, jint iLine)
{
	return broadcast(env, lConnection, K_ERROR, iID, iSubclass, jData, NULL, jDesc, jModule, iLine);
}

JNIEXPORT jboolean XDS(xdsBroadcastMessageReceivedEvent)(JNIEnv *env, jobject self, jlong lConnection, jint iSubclass,
	jbyteArray jData, jstring jDesc, jstring jModule, jint iLine)
{
	return broadcast(env, lConnection, K_MESSAGE, 0, iSubclass, NULL, jData, jDesc, jModule, iLine);
}

JNIEXPORT jboolean XDS(xdsBroadcastFrameworkEvent)(JNIEnv *env, jobject self, jlong lConnection, jint iID, jint iSubclass,
	jbyteArray jData, jstring jDesc, jstring jModule, jint iLine)
{
	return broadcast(env, lConnection, K_FRAMEWORK, iID, iSubclass, NULL, jData, jDesc, jModule, iLine);
}

JNIEXPORT jboolean XDS(xdsBroadcastUserEvent)(JNIEnv *env, jobject self, jlong lConnection, jint iID, jint iSubclass,
	jbyteArray jData, jstring jDesc, jstring jModule, jint iLine)
{
	return broadcast(env, lConnection, K_USER, iID, iSubclass, NULL, jData, jDesc, jModule, iLine);
}

JNIEXPORT jboolean XDS(xdsBroadcastDebugEvent)(JNIEnv *env, jobject self, jlong lConnection, jint iID, jstring jData, jstring jDesc)
{
	return broadcast(env, lConnection, K_DEBUG, iID, 0, jData, NULL, jDesc, NULL, 0);
}

JNIEXPORT jboolean XDS(xdsGetLastError)(JNIEnv *env, jobject self, jlong lConnection, jintArray jID, jintArray jSubclass)
{
	jint iID = g_iLastError, iSubclass = g_iLastSubclass;
	(*env)->SetIntArrayRegion(env, jID, 0, 1, &iID);
	(*env)->SetIntArrayRegion(env, jSubclass, 0, 1, &iSubclass);
	return JNI_TRUE;
}

JNIEXPORT jint XDS(xdsSetMsgTerminator)(JNIEnv *env, jobject self, jlong lConnection, jint iTerminator)
{
	int s = slot(env, lConnection);
	if (s < 0) return 0;
	if (iTerminator >= 1 && iTerminator < T_CR) fail(env, s, E_NOT_SUPPORTED, iTerminator, NULL, "status code terminators are not supported", __LINE__);
	else if (iTerminator < 1 || iTerminator > T_LAST) fail(env, s, E_INVALID_ARGUMENT, iTerminator, NULL, "no such terminator", __LINE__);
	else g_conn[s].iTerminator = iTerminator;
	return g_conn[s].iTerminator;
}

JNIEXPORT jint XDS(xdsSetMsgTimeout)(JNIEnv *env, jobject self, jlong lConnection, jint iMsgTimeout)
{
	int s = slot(env, lConnection);
	if (s < 0) return 0;
	if (iMsgTimeout > 0) g_conn[s].iMsgTimeout = iMsgTimeout;
	return g_conn[s].iMsgTimeout;
}

JNIEXPORT void XDS(xdsSetDebugMode)(JNIEnv *env, jobject self, jint iMode)
{
	g_iDebugMode = iMode;
}
