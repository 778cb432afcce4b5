/*
 * Serializes any object or list to a JSON string, using the same Jackson set-up as the file
 * presenter: mix-ins for the migration activity types and no null fields. It never returns null,
 * because a null input and any serialization error both yield the text {}. The migration listener
 * uses it only to log single activities at debug level.
 */
package com.brineren.confluence.cloud.migration.usecases.infrastructure;

import com.brineren.confluence.cloud.migration.entity.domain.activity.ActionDetail;
import com.brineren.confluence.cloud.migration.entity.domain.activity.ActionType;
import com.brineren.confluence.cloud.migration.entity.domain.activity.Activity;
import com.brineren.confluence.cloud.migration.entity.domain.activity.Actor;
import com.brineren.confluence.cloud.migration.entity.domain.activity.Target;
import com.brineren.confluence.cloud.migration.usecases.contracts.Presenter;
import com.brineren.confluence.cloud.migration.usecases.infrastructure.jackonMixins.ActionDetailMixing;
import com.brineren.confluence.cloud.migration.usecases.infrastructure.jackonMixins.ActionTypeMixing;
import com.brineren.confluence.cloud.migration.usecases.infrastructure.jackonMixins.MigrationActivityMixin;
import com.brineren.confluence.cloud.migration.usecases.infrastructure.jackonMixins.MigrationActorMixin;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("jsonPresenter")
public class JsonPresenter implements Presenter<String> {
    private static final Logger log = LoggerFactory.getLogger(JsonPresenter.class);
    private final ObjectMapper mapper;

    public JsonPresenter() {
        this.mapper = new ObjectMapper();
        this.mapper.addMixIn(Actor.class, MigrationActorMixin.class);
        this.mapper.addMixIn(Activity.class, MigrationActivityMixin.class);
        this.mapper.addMixIn(Target.class, MigrationTargetMixin.class);
        this.mapper.addMixIn(ActionDetail.Type.class, ActionDetailMixing.class);
        this.mapper.addMixIn(ActionType.Type.class, ActionTypeMixing.class);
        this.mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    }

    /**
     * This overload is chosen over the single-element one when the argument's static type is a
     * List; both run the same steps.
     */
    @Override
    public <U> String present(List<U> elements) {
        String result;
        try {
            result = mapper.writeValueAsString(elements);
            // Jackson writes a null input as the literal null, which is swapped for {}. So even
            // this list overload gives {} rather than [] for a null list.
            if(result.equalsIgnoreCase("null")) {
                result  = "{}";
            }
        } catch (Exception e) {
            log.error("Error serializing data {}", elements, e);
            result = "{}";
        }
        return result;
    }

    @Override
    public <U> String present(U element) {
        String result;
        try {
            result = mapper.writeValueAsString(element);
            if(result.equalsIgnoreCase("null")) {
                result  = "{}";
            }
        } catch (Exception e) {
            log.error("Error serializing data {}", element, e);
            result = "{}";
        }
        return result;
    }
}
