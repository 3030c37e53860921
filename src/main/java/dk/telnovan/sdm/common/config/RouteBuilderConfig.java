package dk.telnovan.sdm.common.config;

import dk.sdsd.nsp.slalog.api.SLALogger;
import dk.telnovan.sdm.common.route.components.DataProcessController;
import dk.telnovan.sdm.common.route.components.DatasetService;
import dk.telnovan.sdm.common.route.model.IndlaeserEvent;

import java.util.function.Supplier;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The beans of the framework. The importer's configuration supplies the DataSource, the
 * "registerPrefix" supplier, the SLALogger and its parser, validator and persister.
 */
@Configuration
public class RouteBuilderConfig<D extends IndlaeserEvent> {

    @Bean
    public DatasetService datasetService(DataSource dataSource) {
        return new DatasetService(dataSource);
    }

    @Bean
    public DataProcessController dataProcessManagement(
            SLALogger slaLogger,
            DatasetService datasetService,
            @Qualifier("registerPrefix") Supplier<String> registerName) {
        return new DataProcessController(slaLogger, datasetService, registerName);
    }
}
