/* events.c: the program that events.trc was recorded from (EventWindowTest) */
#include <pthread.h>

static pthread_mutex_t lock_a = PTHREAD_MUTEX_INITIALIZER;
static pthread_mutex_t lock_b = PTHREAD_MUTEX_INITIALIZER;
static void *worker(void *);
static void *worker2(void *);

int main(void)
{
	pthread_t t2, t3;
	pthread_create(&t2, 0, worker, 0);	/* main */
	pthread_create(&t3, 0, worker2, 0);
	pthread_join(t2, 0);
	pthread_join(t3, 0);
	return 0;
}

static void *worker(void *arg)
{	pthread_mutex_lock(&lock_a);	/* worker */
	pthread_mutex_lock(&lock_b);
	pthread_mutex_unlock(&lock_b);
	pthread_mutex_unlock(&lock_a);
	return 0;
}	/* worker2 takes lock_b, then helper() takes lock_a: */
static void *worker2(void *arg) { helper(); return 0; }
