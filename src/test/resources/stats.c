/* Source of stats.trc; the Statistics tests open it from a profile graph bar. */
#include <pthread.h>

pthread_mutex_t A, B;

void *worker(void *);
void *other(void *);

int main(void)
{
	pthread_t t2, t3;
	pthread_mutex_init(&A, NULL);
	pthread_mutex_init(&B, NULL);
	pthread_create(&t2, NULL, worker, NULL);
	pthread_create(&t3, NULL, other, NULL);
	return 0;
}

void *worker(void *arg)
{
	pthread_mutex_lock(&A);
	pthread_mutex_lock(&B);
	/* ... one second of work ... */
	pthread_mutex_unlock(&B);
	pthread_mutex_unlock(&A);
	return arg;
}

void *other(void *arg)
{
	pthread_mutex_lock(&A);
	pthread_mutex_lock(&B);
	pthread_mutex_unlock(&B);
	pthread_mutex_unlock(&A);
	pthread_mutex_lock(&B);
	pthread_mutex_lock(&A);	/* the other order */
	pthread_mutex_unlock(&A);
	pthread_mutex_unlock(&B);
	return arg;
}
