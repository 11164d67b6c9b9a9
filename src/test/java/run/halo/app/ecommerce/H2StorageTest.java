package run.halo.app.ecommerce;

/**
 * Job 23 on H2, the default database.
 */
class H2StorageTest extends StorageTest {

    /**
     * H2 reads JSON columns back as String.
     */
    @Override
    Class<?> jsonColumnType() {
        return String.class;
    }
}
