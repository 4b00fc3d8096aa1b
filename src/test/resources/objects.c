/* Source of objects.trc; the Object Browser tests open it at a start routine. */
#include <pthread.h>

pthread_mutex_t m_lock, m_data, m_tmp;
pthread_cond_t c_ready;
pthread_rwlock_t rw_table;
pthread_key_t k_ctx;

void *worker(void *arg)
{
	pthread_mutex_lock(&m_lock);
	pthread_rwlock_rdlock(&rw_table);
	return arg;
}

void *consumer(void *arg)
{
	pthread_mutex_lock(&m_data);
	pthread_cond_wait(&c_ready, &m_data);
	return arg;
}

int main(void)
{
	pthread_t t[4];
	int i;

	pthread_mutex_init(&m_lock, 0);
	pthread_mutex_init(&m_data, 0);
	pthread_cond_init(&c_ready, 0);
	pthread_rwlock_init(&rw_table, 0);
	pthread_key_create(&k_ctx, 0);
	pthread_mutex_init(&m_tmp, 0);
	pthread_mutex_destroy(&m_tmp);
	for (i = 0; i < 2; i++)
		pthread_create(&t[i], 0, worker, 0);
	pthread_create(&t[2], 0, consumer, 0);
	pthread_create(&t[3], 0, worker, 0);
	pthread_rwlock_rdlock(&rw_table);
	pthread_setspecific(k_ctx, &t);
	return 0;
}
