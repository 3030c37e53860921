/*
 * Spring test configuration that builds the data process controller exactly as the parent route
 * configuration does, then wraps it in a Mockito spy, so tests can verify or stub its calls while
 * the real methods still run.
 */
package dk.telnovan.sdm.common.test.config;

import dk.telnovan.sdm.common.config.RouteBuilderConfig;
import dk.telnovan.sdm.common.route.components.DataProcessController;
import dk.telnovan.sdm.common.route.components.DatasetService;
import dk.telnovan.sdm.common.route.model.IndlaeserEvent;
import dk.sdsd.nsp.slalog.api.SLALogger;

import java.util.function.Supplier;

import org.mockito.Mockito;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class TestRouteConfig<D extends IndlaeserEvent> extends RouteBuilderConfig<D> {

    @Override
    @Bean
    public DataProcessController dataProcessManagement(
            SLALogger slaLogger,
            DatasetService datasetService,
            @Qualifier("registerPrefix") Supplier<String> registerName) {

        DataProcessController dataProcessManagement = super.dataProcessManagement(slaLogger, datasetService, registerName);

        // Because this @Bean method overrides the parent's, the context holds the spy, and any
        // bean injected with the controller receives the spy rather than the plain object.
        return Mockito.spy(dataProcessManagement);
    }
}
