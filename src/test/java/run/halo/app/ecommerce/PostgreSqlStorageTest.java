package run.halo.app.ecommerce;

import io.r2dbc.postgresql.codec.Json;

import org.junit.jupiter.api.condition.EnabledIfEnvironmentVariable;
import org.springframework.test.context.TestPropertySource;

/**
 * Job 23 on PostgreSQL, where SHOP_PG_URL names a database (.ci/run starts one).
 */
@EnabledIfEnvironmentVariable(named = "SHOP_PG_URL", matches = ".+")
@TestPropertySource(properties = "spring.r2dbc.url=${SHOP_PG_URL}")
class PostgreSqlStorageTest extends StorageTest {

    /**
     * The PostgreSQL driver reads JSON columns back as its Json codec type.
     */
    @Override
    Class<?> jsonColumnType() {
        return Json.class;
    }
}
